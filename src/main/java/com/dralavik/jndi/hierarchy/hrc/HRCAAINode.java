/*
 * Maps an account directory, reached through the AAIFactory context held as impl, into the
 * hierarchy. A trailing "account=" component becomes accountContext/accountNumber names on impl,
 * and attribute sets are checked and filtered in both directions. Creating or destroying a
 * subcontext adds or removes this node's registered_ctx value on an account entry. Names that go
 * on with "uid=" continue in an HRCUAINode over a UAI context that is opened on first need, held
 * in uai and closed with the node.
 */
package com.dralavik.jndi.hierarchy.hrc;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.aai.AAIFactory;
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
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.SearchControls;

class HRCAAINode extends HRCxAINode
{
	/**
	 * Null until the first UAI continuation, and null again after close.
	 */
	private DirContext2 uai;

	HRCAAINode(Hashtable env, Name name)
	throws NamingException
	{
		this(name, new RefCountedDirContext((DirContext2)new AAIFactory().getInitialContext(env)));
	}

	HRCAAINode(Name name, DirContext2 impl)
	throws NamingException
	{
		super(impl.getEnvironment(), name, impl, true);
	}

	HRCAAINode(HRCAAINode other)
	throws NamingException
	{
		super(other);
		// A copy takes its own handle through lookup("") instead of sharing the parent's
		// reference, and closes only that handle.
		this.uai = other.uai == null ? null : (DirContext2)other.uai.lookup("");
	}

	HRCAAINode(HRCAAINode ctx, Name name, DirContext2 impl)
	throws NamingException
	{
		super(ctx, name, impl);
		this.uai = ctx.uai == null ? null : (DirContext2)ctx.uai.lookup("");
	}

	protected Context newInstance()
	throws NamingException
	{
		return new HRCAAINode(this);
	}

	protected Context newInstance(Name name, DirContext2 impl)
	throws NamingException
	{
		return new HRCAAINode(this, name, impl);
	}

	/**
	 * Only the last component may start with "account=". The loop leaves i at size - 1, so a
	 * trailing "uid=" part is split off: [ou=B, uid=u] gives {ou=B, uid=u}, while any other name
	 * comes back whole with null.
	 */
	protected Name[] parseComponents(Name name)
	throws NamingException
	{
		int i;
		for(i = 0; i < name.size() - 1; i++)
			if(name.get(i).startsWith("account="))
				throw new InvalidNameException(name.toString());

		if(name.get(i).startsWith("uid="))
			return new Name[] {
				name.getPrefix(i), name.getSuffix(i)
			};
		else
			return new Name[] {
				name, null
			};
	}

	protected DirContext getContinuationDirContext(CannotProceedException e)
	throws NamingException
	{
		DirContext result;
		debug("getContinuationContext", e);
		Name name = e.getResolvedName();
		Name remaining = e.getRemainingName();
		// Resolution continues into the UAI only when the remaining name is absent, empty or
		// starts with "uid=", and the resolved name does not end in an account; otherwise e is
		// rethrown.
		if(remaining == null || remaining.isEmpty() || remaining.get(0).startsWith("uid=")){
		}else{
			e.fillInStackTrace();
			throw e;
		}
		if(HNameParser.lastSuffix(name).startsWith("account=")){
			e.fillInStackTrace();
			throw e;
		}
		if(uai == null){
			UAIFactory factory = new UAIFactory();
			DirContext2 impl = (DirContext2)factory.getInitialContext(environment);
			uai = new RefCountedDirContext(impl);
		}
		// Each HRCUAINode gets its own handle from lookup("") on the shared uai.
		result = new HRCUAINode(name, (DirContext2)uai.lookup(""));
		return result;
	}

	/**
	 * ACCOUNT_SYNTAX reads "|" parts right to left, so "account=123|ctx" gives components [ctx,
	 * 123] and the result accountContext=ctx, accountNumber=123. A value without "|" gives only
	 * accountNumber, and a last component that is not an account adds nothing.
	 */
	protected Name decodeName(Name name)
	throws NamingException
	{
		Name result;
		result = HNameParser.parseName("");
		String child = HNameParser.lastSuffix(name);
		if(!child.startsWith("account=")){
		}else{
			String value = (String)HNameParser.parseAttribute(child).get();
			Name tmp = new CompoundName(value, ACCOUNT_SYNTAX);
			int size = tmp.size();
			if(size <= 1){
				result.add((new StringBuffer("accountNumber=")).append(value).toString());
			}else{
				result.add((new StringBuffer("accountContext=")).append(tmp.getPrefix(size - 1)).toString());
				result.add((new StringBuffer("accountNumber=")).append(tmp.getSuffix(size - 1)).toString());
			}
		}
		return result;
	}

	/**
	 * Strips a trailing account component before the inherited decoding.
	 */
	protected Attributes decodeAttributes(Name name)
	throws NamingException
	{
		int size = name.size();
		if(size == 0)
			return super.decodeAttributes(name);
		if(name.get(size - 1).startsWith("account="))
			return super.decodeAttributes(name.getPrefix(size - 1));
		else
			return super.decodeAttributes(name);
	}

	/**
	 * Inverse of decodeName: accountContext=ctx with accountNumber=123 gives "account=123|ctx",
	 * and the "|" part is omitted when accountContext is absent.
	 */
	protected String encodeName(String name)
	throws NamingException
	{
		if(name.length() == 0)
			return name;
		StringBuffer result = new StringBuffer();
		result.append("account").append("=");
		Attributes attrs = HNameParser.parseNameAsAttributes(name);
		String accountNumber = (String)get(attrs, "accountNumber", null);
		if(accountNumber != null)
			result.append(accountNumber);
		String accountContext = (String)get(attrs, "accountContext", null);
		if(accountContext != null)
			result.append("|").append(accountContext);
		return result.toString();
	}

	protected String getAttributeType(String name)
	{
		if("account".equals(name))
			return ATTR_TYPE_DN;
		if("ddn".equals(name) || "accountContext".equals(name) || "accountNumber".equals(name))
			return ATTR_TYPE_READ_ONLY;
		if("registered_ctx".equals(name) || "assigned_ctx".equals(name))
			return ATTR_TYPE_READ_ONLY;
		if("status".equals(name))
			return ATTR_TYPE_READ_WRITE;
		else
			return ATTR_TYPE_NOT_SUPPORTED;
	}

	/**
	 * Null asks for all six known ids. Otherwise registered_ctx always comes first, then the
	 * requested known ids; unknown ids are dropped, so {status, foo} becomes {registered_ctx,
	 * status}.
	 */
	protected String[] decodeAttributeIds(String ids[])
	throws NamingException
	{
		if(ids == null)
			return (new String[] {
				"ddn", "status", "accountContext", "accountNumber", "registered_ctx", "assigned_ctx"
			});
		ArrayList result;
		result = new ArrayList();
		result.add("registered_ctx");
		for(int i = 0; i < ids.length; i++){
			String id = ids[i];
			if("ddn".equals(id) || "status".equals(id) || "accountContext".equals(id) || "accountNumber".equals(id) || "assigned_ctx".equals(id))
				result.add(id);
		}

		return (String[])result.toArray(new String[result.size()]);
	}

	/**
	 * Throws at the first id outside the six known ones; otherwise the set is returned unchanged.
	 */
	protected Attributes decodeAttributes(Attributes attrs)
	throws NamingException
	{
		NamingEnumeration e = attrs.getIDs();
		try{
			while(e.hasMore()) 
			{
				String id = (String)e.next();
				if("ddn".equals(id) || "status".equals(id) || "accountContext".equals(id) || "accountNumber".equals(id) || "registered_ctx".equals(id) || "assigned_ctx".equals(id)){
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
	 * The clone leaves the caller's set intact while the result hides registered_ctx.
	 */
	protected Attributes encodeAttributes(Attributes attrs)
	throws NamingException
	{
		attrs = (Attributes)((Attributes)attrs.clone());
		attrs.remove("registered_ctx");
		return attrs;
	}

	public void close()
	throws NamingException
	{
		// super.close() and the clearing of uai run even if closing uai throws.
		try{
			if(uai != null)
				uai.close();
		}finally{
			uai = null;
			super.close();
		}
	}

	protected DirContext createSubcontext_internal(Name name, Attributes attrs)
	throws NamingException
	{
		Name dn = decodeName(name);
		// A dn of two components means the account value had a "|" context part, which is refused.
		if(dn.size() > 1)
			throw new InvalidNameException(name.toString());
		Attributes impl_attrs = decodeAttributes(name);
		// This call only validates the ids. The caller's values are then replaced by the
		// registered_ctx derived from the name, which must be present.
		decodeAttributes(attrs);
		attrs = new BasicAttributes();
		Attribute reg_ctx = impl_attrs.get("registered_ctx");
		if(reg_ctx == null)
			throw new InvalidNameException(name.toString());
		attrs.put(reg_ctx);
		// Adds registered_ctx to the dn entry in impl instead of creating an entry, then returns a
		// lookup of the name.
		impl.modifyAttributes(dn, DirContext.ADD_ATTRIBUTE, attrs);
		return (DirContext)lookup_internal(name);
	}

	protected void destroySubcontext_internal(Name name)
	throws NamingException
	{
		Name dn = decodeName(name);
		if(dn.size() > 1)
			throw new InvalidNameException(name.toString());
		Attributes attrs = decodeAttributes(name);
		Attributes tmp = impl.getAttributes(dn, new String[] {
			"assigned_ctx"
		});
		// Refuses an account that carries assigned_ctx. It also refuses when the search finds an
		// entry whose accountContext is this account's value and that matches "*" for
		// accountNumber and assigned_ctx; the count limit of 1 stops the search at the first hit.
		if(get(tmp, "assigned_ctx", null) != null)
			throw new NoPermissionException(name.toString());
		Attributes filter = new BasicAttributes();
		filter.put("accountContext", HNameParser.parseAttribute(HNameParser.lastSuffix(name)).get());
		filter.put("accountNumber", "*");
		filter.put("assigned_ctx", "*");
		SearchControls constraints = new SearchControls(SearchControls.SUBTREE_SCOPE, 1L, 0, new String[0], false, true);
		NamingEnumeration e = impl.search("", filter, constraints);
		try{
			if(e.hasMore()) 
				throw new NoPermissionException(name.toString());
		}finally{
			e.close();
		}
		Attributes mods = new BasicAttributes();
		Attribute reg_ctx = attrs.get("registered_ctx");
		if(reg_ctx == null)
			throw new InvalidNameException(name.toString());
		mods.put(reg_ctx);
		// Removes only this node's registered_ctx value; the entry itself stays.
		impl.modifyAttributes(dn, DirContext.REMOVE_ATTRIBUTE, mods);
	}

	private static final Properties ACCOUNT_SYNTAX;

	static 
	{
		ACCOUNT_SYNTAX = new Properties();
		ACCOUNT_SYNTAX.put("jndi.syntax.direction", "right_to_left");
		ACCOUNT_SYNTAX.put("jndi.syntax.separator", "|");
	}


}
