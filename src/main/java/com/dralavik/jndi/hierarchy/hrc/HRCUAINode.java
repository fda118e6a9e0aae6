/*
 * Maps a user directory, reached through a UAIFactory context, as the leaf of the hierarchy. A
 * trailing "uid=" component becomes a one-part name on impl, and attribute sets are checked and
 * filtered the same way as for accounts. Creating and destroying subcontexts go straight to impl's
 * createSubcontext and destroySubcontext, and resolution never continues past this node.
 */
package com.dralavik.jndi.hierarchy.hrc;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.hierarchy.HNameParser;
import com.dralavik.jndi.hierarchy.RefCountedDirContext;
import com.dralavik.jndi.uai.UAIFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.CannotProceedException;
import javax.naming.CompoundName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;

class HRCUAINode extends HRCxAINode
{

	HRCUAINode(Hashtable env, Name name)
	throws NamingException
	{
		this(name, new RefCountedDirContext((DirContext2)new UAIFactory().getInitialContext(env)));
	}

	HRCUAINode(Name name, DirContext2 impl)
	throws NamingException
	{
		// Passes false where HRCAAINode passes true.
		super(impl.getEnvironment(), name, impl, false);
	}

	HRCUAINode(HRCUAINode other)
	throws NamingException
	{
		super(other);
	}

	HRCUAINode(HRCUAINode ctx, Name name, DirContext2 impl)
	throws NamingException
	{
		super(ctx, name, impl);
	}

	protected Context newInstance()
	throws NamingException
	{
		return new HRCUAINode(this);
	}

	protected Context newInstance(Name name, DirContext2 impl)
	throws NamingException
	{
		return new HRCUAINode(this, name, impl);
	}

	/**
	 * A "uid=" part is allowed only in last place, and the name is never split, because no context
	 * is continued below this node.
	 */
	protected Name[] parseComponents(Name name)
	throws NamingException
	{
		for(int i = 0; i < name.size() - 1; i++)
			if(name.get(i).startsWith("uid="))
				throw new InvalidNameException(name.toString());

		return (new Name[] {
			name, null
		});
	}

	/**
	 * Always rethrows, since there is no further context to continue into.
	 */
	protected DirContext getContinuationDirContext(CannotProceedException e)
	throws NamingException
	{
		e.fillInStackTrace();
		throw e;
	}

	/**
	 * Delegates with null as the first argument.
	 */
	protected CannotProceedException cpe(Name name, Name arg)
	throws NamingException
	{
		return cpe(null, name, arg);
	}

	/**
	 * UID_SYNTAX sets no direction, so CompoundName treats it as flat and a uid value, such as
	 * "jdoe" from "uid=jdoe", stays one component; any other last component gives an empty name.
	 */
	protected Name decodeName(Name name)
	throws NamingException
	{
		Name result = new CompoundName("", UID_SYNTAX);
		String child = HNameParser.lastSuffix(name);
		if(child.startsWith("uid="))
			result.add((String)HNameParser.parseAttribute(child).get());
		return result;
	}

	/**
	 * Strips a trailing uid component before the inherited decoding.
	 */
	protected Attributes decodeAttributes(Name name)
	throws NamingException
	{
		int size = name.size();
		if(size == 0)
			return super.decodeAttributes(name);
		if(name.get(size - 1).startsWith("uid="))
			return super.decodeAttributes(name.getPrefix(size - 1));
		else
			return super.decodeAttributes(name);
	}

	/**
	 * Inverse of decodeName: "jdoe" becomes "uid=jdoe" with the value escaped, and the empty name
	 * stays empty.
	 */
	protected String encodeName(String name)
	throws NamingException
	{
		if(name.length() == 0)
			return name;
		else
			return (new StringBuffer("uid=")).append(HNameParser.escapeAttributeValue(name)).toString();
	}

	protected String getAttributeType(String name)
	{
		if("uid".equals(name))
			return ATTR_TYPE_DN;
		if("user_id".equals(name))
			return ATTR_TYPE_READ_ONLY;
		if("registered_ctx".equals(name) || "assigned_ctx".equals(name))
			return ATTR_TYPE_READ_ONLY;
		else
			return ATTR_TYPE_NOT_SUPPORTED;
	}

	/**
	 * Null asks for all three known ids. Otherwise registered_ctx comes first, then any requested
	 * user_id or assigned_ctx, so {user_id, x} becomes {registered_ctx, user_id}.
	 */
	protected String[] decodeAttributeIds(String ids[])
	throws NamingException
	{
		if(ids == null)
			return (new String[] {
				"user_id", "registered_ctx", "assigned_ctx"
			});
		ArrayList result;
		result = new ArrayList();
		result.add("registered_ctx");
		for(int i = 0; i < ids.length; i++){
			String id = ids[i];
			if("user_id".equals(id) || "assigned_ctx".equals(id))
				result.add(id);
		}

		return (String[])result.toArray(new String[result.size()]);
	}

	/**
	 * Throws at the first id other than user_id, registered_ctx or assigned_ctx; otherwise returns
	 * the set unchanged.
	 */
	protected Attributes decodeAttributes(Attributes attrs)
	throws NamingException
	{
		NamingEnumeration e = attrs.getIDs();
		try{
			while(e.hasMore()) 
			{
				String id = (String)e.next();
				if("user_id".equals(id) || "registered_ctx".equals(id) || "assigned_ctx".equals(id)){
					continue;
				}else{
					throw new InvalidAttributeIdentifierException(id);
				}
			}
		}finally{
			e.close();
		}
		return attrs;
	}

	/**
	 * Works on a clone, so the caller's set keeps registered_ctx.
	 */
	protected Attributes encodeAttributes(Attributes attrs)
	throws NamingException
	{
		attrs = (Attributes)((Attributes)attrs.clone());
		attrs.remove("registered_ctx");
		return attrs;
	}

	protected DirContext createSubcontext_internal(Name name, Attributes attrs)
	throws NamingException
	{
		Name dn = decodeName(name);
		Attributes impl_attrs = decodeAttributes(name);
		// This call only validates ids. impl receives the attributes derived from the name, and
		// the caller's set goes to getObjectInstance.
		decodeAttributes(attrs);
		return (DirContext)getObjectInstance(impl.createSubcontext(dn, impl_attrs), name, attrs);
	}

	protected void destroySubcontext_internal(Name name)
	throws NamingException
	{
		Name dn = decodeName(name);
		// Deletes the impl entry directly, without the assigned_ctx checks that the account node
		// makes.
		impl.destroySubcontext(dn);
	}

	private static final Properties UID_SYNTAX = new Properties();


}
