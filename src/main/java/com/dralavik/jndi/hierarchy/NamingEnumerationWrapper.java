/*
 * Adapts a NamingEnumeration to FilteredNamingEnumeration: fetchNext pulls the next raw element,
 * which subclasses override to translate, and close closes the wrapped enumeration.
 */
package com.dralavik.jndi.hierarchy;

import com.dralavik.jndi.FilteredNamingEnumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

abstract class NamingEnumerationWrapper extends FilteredNamingEnumeration {
protected NamingEnumerationWrapper (
		NamingEnumeration enum_
	)
	{
		super ();
		this.enum_ = enum_;
	}

	protected Object fetchNext ()
		throws NamingException
	{
		return enum_.next ();
	}
	
	public void close () throws NamingException {
		enum_.close ();
	}
	
	private NamingEnumeration enum_;
}
