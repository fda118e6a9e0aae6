package com.dralavik.jndi.jdbc;

import com.dralavik.jndi.AbstractContext;
import com.dralavik.jndi.JDBCFactory;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * Resolves a jdbc: URL into a <code>javax.sql.DataSource</code> for that
 * URL, connecting with the environment's principal and credentials.
 * Found through java.naming.factory.url.pkgs=com.dralavik.jndi, which
 * DataSourceFactory2 sets.
 */
public class jdbcURLContextFactory implements ObjectFactory
{

    /**
     * @param obj null, or a jdbc: URL String
     * @param environment holds the principal and credentials
     * @return a jdbc: URL context, or the data source of the URL
     */
    public Object getObjectInstance( Object obj,
				     Name name,
				     Context nameCtx,
				     Hashtable environment )
	throws Exception
    {
	final JDBCUrlContext ctx = new JDBCUrlContext( environment );
	if ( obj == null )
	    return ctx;
	try {
	    return ctx.lookup( (String)obj );
	} finally {
	    ctx.close();
	}
    }

    /**
     * A context of jdbc: URLs: looking one up gives its data source.
     */
    private static class JDBCUrlContext extends AbstractContext
    {
	JDBCUrlContext( Hashtable env ) throws NamingException
	{
	    super( env );
	}

	public Object lookup( String name ) throws NamingException
	{
	    debug( "lookup", name );
	    if ( ! name.startsWith( "jdbc:" ) )
		throw new InvalidNameException( name );

	    final Properties info = new Properties();
	    final Object user = environment.get( Context.SECURITY_PRINCIPAL );
	    if ( user != null )
		info.put( "user", user );
	    final Object password = environment.get( Context.SECURITY_CREDENTIALS );
	    if ( password != null )
		info.put( "password", password );
	    try {
		return new JDBCFactory.MyDataSource( name, info );
	    } catch ( SQLException ex ) {
		final NamingException naming = new ConfigurationException( name );
		naming.setRootCause( ex );
		throw naming;
	    }
	}

	public Object lookup( Name name ) throws NamingException
	{
	    if ( name.size() != 1 ) throw new InvalidNameException( name.toString() );
	    return lookup( (String)name.get(0) );
	}
    }
}
