/*
 * Forms the top of the hierarchy, where names may hold an optional "o=" component, then an
 * optional "ou=" component, and nothing more. When resolution runs past that part, the node closes
 * the resolved object and continues into an HRCAAINode. That node runs over an AAIFactory context
 * opened on first need, held in aai and closed with this node.
 */
package com.dralavik.jndi.hierarchy.hrc;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.aai.AAIFactory;
import com.dralavik.jndi.hierarchy.RefCountedDirContext;
import com.dralavik.jndi.hierarchy.xCDANode;

import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

class HRCCDANode extends xCDANode
{
	private DirContext2 aai;

	HRCCDANode(Hashtable env, String name)
	throws NamingException
	{
		super(env, name);
	}

	HRCCDANode(HRCCDANode ctx)
	throws NamingException
	{
		super(ctx);
		this.aai = ctx.aai == null ? null : (DirContext2)ctx.aai.lookup("");
	}

	HRCCDANode(HRCCDANode ctx, Name name, DirContext2 impl)
	throws NamingException
	{
		super(ctx, name, impl);
		this.aai = ctx.aai == null ? null : (DirContext2)ctx.aai.lookup("");
	}

	protected Context newInstance()
	throws NamingException
	{
		return new HRCCDANode(this);
	}

	protected Context newInstance(Name name, DirContext2 impl)
	throws NamingException
	{
		return new HRCCDANode(this, name, impl);
	}

	/**
	 * Accepts [], [o=A], [ou=B] and [o=A, ou=B]; anything after the ou= part, or an ou= placed
	 * before o=, is refused.
	 */
	protected boolean isValidName(Name name)
	{
		int size = name.size();
		int i = 0;
		if(size == i)
			return true;
		if(name.get(i).startsWith("o="))
			i++;
		if(size == i)
			return true;
		if(!name.get(i).startsWith("ou="))
			return false;
		else
			return size == ++i;
	}

	protected Name decodeName(Name name)
	throws NamingException
	{
		if(!isValidName(name))
			throw new InvalidNameException(name.toString());
		else
			return name;
	}

	protected String getAttributeType(String name)
	{
		if("o".equals(name) || "ou".equals(name))
			return ATTR_TYPE_DN;
		// valideAttributes is inherited, and the ids in it are writable.
		if(valideAttributes.contains(name))
			return ATTR_TYPE_READ_WRITE;
		else
			return ATTR_TYPE_NOT_SUPPORTED;
	}

	/**
	 * The leading run of o=/ou= components is the prefix: [o=A, ou=B, account=1] gives {o=A/ou=B,
	 * account=1}.
	 */
	protected Name[] parseComponents(Name name)
	throws NamingException
	{
		int i;
		for(i = 0; i < name.size(); i++){
			String comp = name.get(i);
			if(comp.startsWith("o=") || comp.startsWith("ou="))
				continue;
			break;
		}

		return (new Name[] {
			name.getPrefix(i), name.getSuffix(i)
		});
	}

	protected DirContext getContinuationDirContext(CannotProceedException e)
	throws NamingException
	{
		debug("getContinuationContext", e);
		Name name = e.getResolvedName();
		DirContext result;
		if(name == null){
			e.fillInStackTrace();
			throw e;
		}
		// The resolved object is closed before continuing; an object that is not a Context is left
		// alone.
		Object impl = e.getResolvedObj();
		if(impl != null)
			try{
				((Context)impl).close();
			}catch(ClassCastException ignored) { }
		if(aai == null)
		{
			AAIFactory factory = new AAIFactory();
			impl = (DirContext2)factory.getInitialContext(environment);
			aai = new RefCountedDirContext((DirContext2)impl);
		}
		// The AAI node gets its own handle through lookup("") on aai.
		result = new HRCAAINode(name, (DirContext2)aai.lookup(""));
		return result;
	}

	public void close()
	throws NamingException
	{
		// super.close() runs even when closing aai throws.
		try{
			if(aai != null)
				aai.close();
		}finally{
			aai = null;
			super.close();
		}
	}
}
