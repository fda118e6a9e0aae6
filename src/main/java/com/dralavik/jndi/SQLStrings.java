package com.dralavik.jndi;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * An <code>SQLStrings</code>
 * contains a <code>String</code> for each SQL statement used by dralaVik JNDI Provider.
 * Subclasses pass their arguments to one of the protected constructors.
 */
public abstract class SQLStrings
{
	public static final String SQL_WILDCARD_STR = "%";

	private final String protocol;

	/**
	 * A null environment becomes EMPTY_ENV. protocol and env must be set before load() because
	 * equals and hashCode use them.
	 */
	protected SQLStrings(String url, Hashtable environment) throws IllegalArgumentException, IOException
	{
		if (url == null)
			throw new IllegalArgumentException();
		this.env = (environment == null) ? EMPTY_ENV : environment;
		this.protocol = protocol(url);
		load();
	}

	protected SQLStrings(DataSource dataSource, Hashtable environment) throws IllegalArgumentException, SQLException, IOException
	{
		if (dataSource == null)
			throw new IllegalArgumentException();
		this.env = (environment == null) ? EMPTY_ENV : environment;
				
		// Opens a connection only to read its URL. Without MULTI_TYPE, the protocol found for the
		// first data source is reused for every later one.
		if (DEFAULT_DATASOURCE_PROTOCOL != null && !MULTI_TYPE)
			this.protocol = DEFAULT_DATASOURCE_PROTOCOL;
		else
		{
			// Unless MULTI_TYPE is set, all pooled connections are assumed to be the same type.
	    	Connection conn = dataSource.getConnection();
	    	try
	    	{
	    		this.protocol = protocol(conn.getMetaData().getURL());

	    		if (DEFAULT_DATASOURCE_PROTOCOL == null)
	    		{
	    			DEFAULT_DATASOURCE_PROTOCOL = protocol;
	    		}
	    	}
	    	finally
	    	{
	    		// A close failure is ignored so it cannot replace an exception from reading the
	    		// URL.
	    		try { conn.close(); } catch (SQLException e) { }
	    	}
		}
		load();
	}

    /**
     * <code>protocol</code> returns the protocol in the given <code>url</code>.
     * The <code>protocol</code> can be used to organize values in a
     * <code>SQLStrings</code> implementation when the same code is shared between
     * multiple JDBC Protocols.
     */
    private String protocol(String url) throws IllegalArgumentException
    {
        // jdbc:HiT:<type>:..
        // jdbc:inetpool:<dbtype>:jdbc:xxxx
        // jdbc:inetdae:xxxx
        // jdbc:oracle:yyyy

        if(!url.startsWith("jdbc:")) {
            throw new IllegalArgumentException(url);
        }

        // For example, "jdbc:oracle:thin:@h" gives "oracle". "jdbc:inetpool:jdbc:inetdae7:x" skips
        // "inetpool" and "jdbc" and gives "inetdae7", which becomes "inetdae" below. A URL with no
        // colon after "jdbc:" takes the whole rest.
        int index = url.indexOf(':', "jdbc:".length());
        if(index == -1) {
            index = url.length();
        }
        String protocol = url.substring("jdbc:".length(), index);

        if (protocol.equals("inetpool"))
        {
            int nextIndex = url.indexOf(':', index+1);
            if (nextIndex == -1)
            {
                throw new IllegalArgumentException(url);
            }
            else
            {
                protocol = url.substring(index+1, nextIndex);
                index = nextIndex;
            }
        
            if (protocol.equals("jdbc"))
            {
                nextIndex = url.indexOf(':', index+1);
                if (nextIndex == -1)
                {
                    throw new IllegalArgumentException(url);
                }
                else
                {
                    protocol = url.substring(index+1, nextIndex);
                    index = nextIndex;
                }   
            }
        }

        // convert inetdae<vvv> to inetdae
        if (protocol.startsWith("inetdae")) 
            protocol = "inetdae";
        
        return protocol; 
    }

    private void load() throws IOException
    {
    	// The cache key is class plus protocol plus environment, so equal instances share one map
    	// and the files are read once per key.
    	SQLStrings cached = (SQLStrings)instances.get(this);
    	if (cached == null)
    	{
    		// the order is important since sql.properties is the most general
    		// and then sql_<driver protocol>.properties are more specialized

    		// java.util.Hashtable guarantees synchronization so no other code is needed for
    		// thread safety.
    		load("sql");
    		// An empty protocol, as in "jdbc::x", loads only sql.properties.
    		if(protocol.length() > 0)
    			load("sql_" + protocol);

    		instances.put(this, this);
    	}
    	else
    	{
    		this.map = cached.map;
    	}
    }

    private void load(String resourceBase) throws IOException
    {
    	InputStream in;
    	String resource = resourceBase + ".properties";

        // Resources are resolved relative to this class.
        in = getClass().getResourceAsStream(resource);
        if(in == null)
        {
            // e.g. there is no sql_<driver protocol>.properties file.
            return;
        }

		Properties properties = new Properties();
    	try
    	{
			properties.load(in);
    	}
    	finally
    	{
            in.close();
    	}
    	Enumeration names = properties.propertyNames();
    	while(names.hasMoreElements())
    	{
    		String name = (String)names.nextElement();
    		String sql = properties.getProperty(name);

    		sql = format(sql);

    		// Keys from the protocol file overwrite the same keys from sql.properties.
    		map.put(name, sql);
    	}

    }

    /**
     * Replaces ${name} with the environment value of that name and keeps unknown ones as written.
     * For example, "FROM ${t}" with t=X gives "FROM X". A "${" with no closing brace throws
     * IllegalArgumentException.
     */
    private String format(String oldSQL)
    {
        StringBuffer sql = new StringBuffer(oldSQL.length()*2);
        int endLast = 0;
        int startMarker, endMarker;
        while(true)
        {
            startMarker = oldSQL.indexOf("${", endLast);
            if(startMarker == -1)
            {
                sql.append(oldSQL.substring(endLast));
                break;
            }
            endMarker = oldSQL.indexOf("}", startMarker);
            if(endMarker == -1)
            {
                throw new IllegalArgumentException();
            }
            sql.append(oldSQL.substring(endLast, startMarker));
            String variable = oldSQL.substring(startMarker + "${".length(), endMarker);
            String value = (String)env.get(variable);
            if(value != null)
            {
                sql.append(value);
            }
            else
            {
                sql.append(oldSQL.substring(startMarker, endMarker + "}".length()));
            }
            endLast = endMarker + "}".length();
        }
        return sql.toString();
    }

    public String get(String property) throws MissingResourceException
    {
    	String value = (String)map.get(property);
    	if(value == null)
            throw new MissingResourceException(property, "sql.properties", property);
        return value;
    }

     /**
      * Returns the SQL text for <code>s</code> with the placeholders
      * {0}, {1}, etc. replaced by the matching elements of <code>args</code>.
      * The parsed format is cached in place of the plain text.
      */
	public String get(String s, Object[] args)
	{
        Object obj = map.get(s);
        if(obj == null)
            throw new MissingResourceException(s, "sql.properties", s);
        SimpleMessageFormat smf;
        try
        {
            smf = (SimpleMessageFormat)obj;
        }
        catch(ClassCastException notFormatter)
        {
            smf = new SimpleMessageFormat((String)obj);
            // Replace the cached <code>String</code> with
            // a cached <code>Format</code>.
            map.put(s, smf);
        }
        return smf.format(args);
	}

	/**
	 * True if ch occurs at least once without the escape character just before it. With '*',
	 * "a\*b*" is true and "a\*b" is false.
	 */
	public static final boolean wildcard(String str, char ch)
	{
		int index = str.indexOf(ch);
		if(index == -1)
		{
			return false;
		}
		else if(index == 0)
		{
			return true;
		}
		else
		{
			// This algorithm is not perfect but at least consideration
			// for the preceding character is accounted for.

			// skip occurrences whose preceding character is the escape character.
			while(str.charAt(index - 1) == DEFAULT_ESCAPE_CHAR)
			{
				index = str.indexOf(ch, index + 1);
				if(index == -1)
					break;
			}
			return index != -1;
		}
	}
	
	/**
	 * Turns the caller's wildcard into '%' and escapes literal '%' and '_'. The escape character
	 * is dropped and the next character is copied as is; a trailing escape character is kept. For
	 * example, "ab*c_d" with '*' gives "ab%c\_d".
	 */
	public static final String escapeForLike(String searchTerm, char wildcardChar)
	{
		if(searchTerm == null || searchTerm.length() == 0)
			return searchTerm;

		StringBuffer like = new StringBuffer(searchTerm.length()*2);
		char[] chars = searchTerm.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			char ch = chars[i];
			if(ch == DEFAULT_ESCAPE_CHAR)
			{
				if(i < chars.length - 1)
				{
					i++; // move to next character
					like.append(chars[i]);
				}
				else
				{
					// Simply escape the DEFAULT_ESCAPE_CHAR just used.
					like.append(DEFAULT_ESCAPE_CHAR);
				}
			}
			else if(ch == wildcardChar)
			{
				like.append('%');
			}
			else if(ch == '%')
			{
				like.append(DEFAULT_ESCAPE_CHAR).append('%');
			}
			else if(ch == '_')
			{
				like.append(DEFAULT_ESCAPE_CHAR).append('_');
			}
			else
			{
				like.append(chars[i]);
			}
		}
		return like.toString();
	}

    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null)
        {
            return false;
        }
        // An exact class match, so different subclasses never share a cache entry.
        if(!getClass().equals(o.getClass()))
        {
            return false;
        }
        SQLStrings rhs;
        try
        {
            rhs = (SQLStrings)o;
        }
        catch(ClassCastException invalid)
        {
            return false;
        }
        return  protocol.equals(rhs.protocol) &&
                env.equals(rhs.env);
    }

    public int hashCode()
    {
        // Uses the same fields as equals, so equal instances land in the same cache slot.
        return getClass().hashCode() ^ protocol.hashCode() ^ env.hashCode();
    }

    /**
     * The backend should know what this is but is not yet specified by JDBC.
     * Required by derived classes.
     */
    protected static char DEFAULT_ESCAPE_CHAR = '\\';

    private final Hashtable env;

    // java.util.Hashtable guarantees synchronization so no other code is needed for
    // thread safety.
    private Hashtable map = new Hashtable();

	//used in the constructor of derived classes
	protected static String DEFAULT_DATASOURCE_PROTOCOL = null;

    private static final Hashtable EMPTY_ENV = new Hashtable(1);

    // if set to true the protocol is read from each data source instead of
    // reusing DEFAULT_DATASOURCE_PROTOCOL
    public static final boolean MULTI_TYPE = Boolean.getBoolean("com.dralavik.jndi.multitype");

    /**
     * Cache of loaded instances, keyed by equals and hashCode.
     */
    private static Map instances = new Hashtable();

}
