package com.dralavik.jndi.cda;

import com.dralavik.jndi.NameParser2;
import com.sun.jndi.ldap.LdapName;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * Name parser of CDA context.
 *
 * Names are parsed as {@link com.sun.jndi.ldap.LdapName LdapName}s.
 * Besides parsing, this class offers static helpers for escaping attribute
 * values, normalizing names and building relative and composed names,
 * both as {@link javax.naming.Name Name}s and as comma-separated strings.
 *
 * @see javax.naming.NameParser
 */
public class CDANameParser implements NameParser2 {
	/**
	 * Parse name string into Name.
	 *
	 * Forwards to {@link #parseName parseName}.
	 *
	 * @param n name string. [IN] non-null
	 * @return parsed name. [OUT] non-null
	 * @exception NamingException on format error
	 * @see #parseName(String)
	 * @see javax.naming.NameParser#parse
	 */
	public Name parse(String n) throws NamingException {
		return parseName(n);
	}

	/**
	 * Parse name string into {@link javax.naming.Name Name} as an LdapName.
	 *
	 * @param n name string. [IN] non-null
	 * @return result name. [OUT] non-null
	 * @exception NamingException on format error
	 * @see #parse(String)
	 */
	public static Name parseName(String n) throws NamingException {
		return new LdapName(n);
	}

	/**
	 * Parse a single "id=value" name component into
	 * {@link javax.naming.directory.Attribute Attribute}.
	 *
	 * @param n name with a single component. [IN] non-null
	 * @return result attribute. [OUT] non-null
	 * @exception NamingException on format error
	 */
	public static Attribute parseAttribute(String n) throws NamingException {
		Name parsed = parseName(n);
		// Exactly one component is allowed; "a=1,b=2" is rejected.
		if (parsed.size() != 1) {
			throw new InvalidNameException(n);
		}
		String m = parsed.get(0);
		// Split at the first '=', so "cn=a=b" gives ID "cn" and value "a=b".
		int e = m.indexOf('=');
		if (e == -1) {
			// No '='
			throw new InvalidNameException(n);
		}
		String id = m.substring(0, e);
		if (e == m.length()) {
			return new BasicAttribute(id);
		}
		// The value keeps its escaping as it appears in the name; normalizeName unescapes it.
		String value = m.substring(e + 1);
		return new BasicAttribute(id, value);
	}

	/**
	 * Unescape attr value from escapeAttributeValue.
	 *
	 * Delegates to {@link com.sun.jndi.ldap.LdapName#unescapeAttributeValue
	 * LdapName.unescapeAttributeValue}.
	 *
	 * @see #escapeAttributeValue
	 */
	public static String unescapeAttributeValue(String name) {
		return LdapName.unescapeAttributeValue(name).toString();
	}

	/**
	 * Escape attr value to be able to be used in a name.
	 *
	 * Escape to be parsable by {@link #parseName parseName}.
	 * Delegates to LdapName.escapeAttributeValue.
	 *
	 * @see #unescapeAttributeValue
	 */
	public static String escapeAttributeValue(String name) {
		return LdapName.escapeAttributeValue(name);
	}

	/**
	 * Normalize each name component by unescaping and re-escaping its value.
	 *
	 * @param n name to normalize. [IN] non-null
	 * @return result name instance. [OUT] non-null
	 * @exception NamingException on format error
	 */
	static Name normalizeName(Name n) throws NamingException {
		try {
			// Built into a fresh name, so the argument is left untouched and component order is
			// preserved.
			Name rtnval = new LdapName("");
			for (int i = 0; i < n.size(); ++i) {
				Attribute attr = parseAttribute(n.get(i));
				// Unescaping then escaping gives each value one canonical form; only the first
				// attribute value is used.
				String rtnnm = attr.getID() + "=" + LdapName.escapeAttributeValue(
					LdapName.unescapeAttributeValue((String)attr.get(0)));
				rtnval.add(rtnnm);
			}
			return rtnval;
		} catch (InvalidNameException e) {
			NamingException rtnval = new InvalidNameException(
				n.toString());
			rtnval.setRootCause(e);
			throw rtnval;
		}
	}

	/**
	 * NameParser implementation.
	 *
	 * Forwards to {@link #relativeName(Name,Name)}.
	 *
	 * @see #relative(String,String)
	 */
	public Name relative(Name base, Name ctx) throws NamingException {
		return relativeName(base, ctx);
	}

	/**
	 * Build and return {@link javax.naming.Name Name} of relative path from base to context.
	 *
	 * @param base base name. [IN] non-null
	 * @param contextName name under base. [IN] non-null
	 * @throws NamingException if not under the base
	 * @return relative path. [OUT] non-null
	 */
	public static Name relativeName(Name base, Name contextName)
	throws NamingException {
		// Clones, because remove(0) below alters the names.
		Name path = (Name)base.clone();
		Name ctx  = (Name)contextName.clone();
		// Position 0 of an LdapName is its rightmost component, so base is stripped from the right
		// end, matching the string form. Components compare as exact, case-sensitive strings.
		while (true) {
			if (path.isEmpty()) {
				return ctx;
			}
			String b = (String)path.remove(0);
			// If ctx runs out before base, remove(0) throws ArrayIndexOutOfBoundsException per the
			// Name contract.
			String c = (String)ctx.remove(0);
			if (!b.equals(c)) {
				throw new InvalidNameException();
			}
		}
	}

	/**
	 * NameParser implementation. Names are comma-separated strings.
	 *
	 * Forwards to {@link #relativeName(String,String)}.
	 *
	 * @see #relative(Name,Name)
	 */
	public String relative(String base, String contextName)
	throws NamingException {
		return relativeName(base, contextName);
	}

	/**
	 * Build and return comma-separated name of relative path from comma-separated
	 * base to name.
	 *
	 * @param base comma-separated base name. [IN] non-null
	 * @param name comma-separated name under base. [IN] non-null
	 * @throws NamingException if not under the base
	 * @return relative path, comma-separated. [OUT] non-null
	 * @see #relativeName(Name,Name)
	 */
	public static String relativeName(String base, String name)
	throws NamingException {
		// The base is a suffix. Example: base "o=x", name "cn=a,o=x" (length 8) gives substring(0,
		// 8 - 1 - 3) = "cn=a".
		if (base.length() == 0) {
			return name;
		} else if (name.equals(base)) {
			return "";
		} else if (!name.endsWith("," + base)) {
			throw new InvalidNameException(name);
		} else {
			return name.substring(0, (name.length() - 1) - base.length());
		}
	}

	/**
	 * NameParser implementation.
	 *
	 * Forwards to {@link #composeName(Name,Name)}.
	 *
	 * @see #compose(String,String)
	 */
	public Name compose(Name base, Name rel) throws NamingException {
		return composeName(base, rel);
	}

	/**
	 * Build and return {@link javax.naming.Name Name} by adding base
	 * to a copy of contextName.
	 *
	 * @param base base name. [IN] non-null
	 * @param contextName name to add base to. [IN] non-null
	 * @throws IllegalArgumentException if either name is null
	 * @throws NamingException if either name is a CompositeName
	 * @return composed name. [OUT] non-null
	 */
	public static Name composeName(Name base, Name contextName)
	throws NamingException {
		if ((base == null) || (contextName == null)) {
			throw new IllegalArgumentException();
		}
		// Only compound names can be joined this way, so CompositeNames are refused.
		if (base instanceof CompositeName) {
			throw new InvalidNameException(base.toString());
		}
		if (contextName instanceof CompositeName) {
			throw new InvalidNameException(contextName.toString());
		}
		// addAll appends base at the highest positions, the left end of an LdapName string: base
		// "cn=a" and contextName "o=x" give "cn=a,o=x", as the string form does.
		Name rtnval = (Name)contextName.clone();
		rtnval.addAll(base);
		return rtnval;
	}

	/**
	 * NameParser implementation. Names are comma-separated strings.
	 *
	 * Forwards to {@link #composeName(String,String)}.
	 *
	 * @see #compose(Name,Name)
	 */
	public String compose(String base, String relative)
	throws NamingException {
		return composeName(base, relative);
	}

	/**
	 * Build and return comma-separated name inserting comma between
	 * comma-separated strings.
	 *
	 * @param base source comma-separated name. [IN] non-null
	 * @param relative destination comma-separated name. [IN] non-null
	 * @return result composite string. [OUT] non-null
	 * @throws IllegalArgumentException if either string is null
	 * @see #composeName(Name,Name)
	 */
	public static String composeName(String base, String relative)
	throws NamingException {
		if ((base == null) || (relative == null)) {
			throw new IllegalArgumentException();
		}
		// An empty side adds no stray comma; two empty strings give "".
		if (base.equals("")) {
			return relative;
		} else if (relative.equals("")) {
			return base;
		}
		return base + "," + relative;
	}
}
// End of CDANameParser
