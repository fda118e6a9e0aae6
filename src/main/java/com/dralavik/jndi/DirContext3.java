package com.dralavik.jndi;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/**
 * A superset of <code>DirContext2</code>, it adds two methods to
 * modify attributes w/ source.
 */
public interface DirContext3
    extends DirContext2
{

    /**
     * Modify attributes from the named subcontext.
     *
     * @param name Name of subcontext.
     * @param op Operation, one of <code>DirContext.ADD_ATTRIBUTE</code>,
     *        <code>DirContext.REPLACE_ATTRIBUTE</code> or <code>DirContext.REMOVE_ATTRIBUTE</code>.
     * @param modifiedAttributes Attributes to modify.
     * @param controls Search controls.
     * @param sourceAttributes Source for the modification.
     * @exception NameNotFoundException The specified subcontext does not
     *        exist.
     * @exception NotContextException The named subcontext does not
     *        identify a context.
     * @exception InvalidAttributeIdentifierException The operation attempted
     *        changing an attribute that is not allowed for this operation.
     * 
     */
    public void modifyAttributes( String name,
                                  Attributes modifiedAttributes,
                                  SearchControls controls, int op,
                                  Attributes sourceAttributes )
        throws NamingException;


    /**
     * Modify attributes from the named subcontext.
     *
     * @param name Name of subcontext.
     * @param op Operation, one of <code>DirContext.ADD_ATTRIBUTE</code>,
     *        <code>DirContext.REPLACE_ATTRIBUTE</code> or <code>DirContext.REMOVE_ATTRIBUTE</code>.
     * @param modifiedAttributes Attributes to modify.
     * @param controls Search controls.
     * @param sourceAttributes Source for the modification.
     * @exception NameNotFoundException The specified subcontext does not
     *        exist.
     * @exception NotContextException The named subcontext does not
     *        identify a context.
     * @exception InvalidAttributeIdentifierException The operation attempted
     *        changing an attribute that is not allowed for this operation.
     * 
     */
    public void modifyAttributes( Name name,
                                  Attributes modifiedAttributes,
                                  SearchControls controls, int op,
                                  Attributes sourceAttributes )
        throws NamingException;

}
