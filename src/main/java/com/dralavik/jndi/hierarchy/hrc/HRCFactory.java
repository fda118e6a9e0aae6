/*
 * Supplies the JNDI entry point: getInitialContext returns a root context whose lookups start the
 * hierarchy.
 */
package com.dralavik.jndi.hierarchy.hrc;

import com.dralavik.jndi.AbstractContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class HRCFactory implements InitialContextFactory{

	public HRCFactory(){
	}

	@Override
	public Context getInitialContext(Hashtable env) throws NamingException{
		return new MyInitialContext(env);
	}
	
	private static class MyInitialContext extends AbstractContext{

		MyInitialContext(Hashtable env) throws NamingException{
			super(env);
		}

		/**
		 * An empty name gives a new root over the same environment; any other name, passed in its
		 * string form, opens an HRCCDANode.
		 */
		@Override
		public Object lookup(Name name) throws NamingException{
			if(name.size() == 0)
				return new MyInitialContext(environment);
			else
				return new HRCCDANode(environment, name.toString());
		}

		/**
		 * Same as lookup(Name), but for the string form.
		 */
		@Override
		public Object lookup(String name) throws NamingException{
			if(name.length() == 0)
				return new MyInitialContext(environment);
			else
				return new HRCCDANode(environment, name);
		}
	}
}
