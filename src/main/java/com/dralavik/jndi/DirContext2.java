package com.dralavik.jndi;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * A superset of <code>DirContext</code>, it adds methods to
 * obtain a relative name and to search with search controls.
 */
public interface DirContext2
    extends DirContext
{

    /**
     * Return a relative name for a context name derived from an
     * alternative context name.
     *
     * @param name Relative context name to get the name for.
     * @param alternateName Alternative context name to use as base.
     * @return Relative context name.
     */
    public String relativeName( String name, String alternateName )
        throws NamingException;


    /**
     * Return a relative name for a context name derived from an
     * alternative context name.
     *
     * @param name Relative context name to get the name for.
     * @param alternateName Alternative context name to use as base.
     * @return Relative context name.
     */

    public Name relativeName( Name name, Name alternateName )
        throws NamingException;


    /**
     * Search the named subcontext for objects matching the attributes
     * in the filter. The search controls determine the depth of the search.
     * If not specified, search the context corresponding to
     * this object. The result is a set of objects that match the filter.
     *
     * @param name Name of subcontext to search.
     * @param matchingAttributes Attributes to search for.
     * @param controls Search controls.
     * @return Enumeration of search results.
     * @exception NameNotFoundException The specified subcontext does not
     *        exist.
     * @exception NotContextException The named subcontext does not
     *        identify a context.
     * @exception InvalidSearchFilterException The search filter is not supported.
     * 
     */
    public NamingEnumeration search( String name,
                                     Attributes matchingAttributes,
                                     SearchControls controls )
        throws NamingException;


    /**
     * Search the named subcontext for objects matching the attributes
     * in the filter. The search controls determine the depth of the search.
     * If not specified, search the context corresponding to
     * this object. The result is a set of objects that match the filter.
     *
     * @param name Name of subcontext to search.
     * @param matchingAttributes Attributes to search for.
     * @param controls Search controls.
     * @return Enumeration of search results.
     * @exception NameNotFoundException The specified subcontext does not
     *        exist.
     * @exception NotContextException The named subcontext does not
     *        identify a context.
     * @exception InvalidSearchFilterException The search filter is not supported.
     * 
     */
    public NamingEnumeration search( Name name,
                                     Attributes matchingAttributes,
                                     SearchControls controls )
        throws NamingException;

}
