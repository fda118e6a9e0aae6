package com.dralavik.jndi;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * A superset of <code>NameParser</code>, it adds four methods to
 * manipulate names.
 */
public interface NameParser2
    extends NameParser
{

    /**
     * Return the left side of the name within the context.
     * If the name is outside the context, returns "".
     *
     * @param name Name to resolve.
     * @param ctxName Relative name for context.
     * @return Relative context name.
     */
    public String relative( String name, String ctxName )
        throws NamingException;


    /**
     * Return a name object of the left side of the name within the
     * context. If the name is outside the context, returns an empty
     * name.
     *
     * @param name Name to resolve.
     * @param ctxName Relative name for context.
     * @return Relative context name.
     */
    public Name relative( Name name, Name ctxName )
        throws NamingException;


    /**
     * Return a compound name based on the prefix and this name.
     *
     * @param name Compound name without prefix.
     * @param prefix Prefix to attach.
     * @return Compound name.
     */
    public String compose( String name, String prefix )
        throws NamingException;


    /**
     * Return a compound name object based on the prefix and this name.
     *
     * @param name Compound name without prefix.
     * @param prefix Prefix to attach.
     * @return Compound name.
     */
    public Name compose( Name name, Name prefix )
        throws NamingException;

}
