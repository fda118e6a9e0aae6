/*
 * Parses and builds LDAP distinguished names with the JDK's internal LdapName, and converts
 * between a name's components and id=value attributes. Values are unescaped when read and escaped
 * when written, so they may contain commas or other DN special characters. The compose and
 * relative pairs join a name onto a prefix and strip a prefix off again, for both strings and Name
 * objects. The remaining helpers pick single components out of a name.
 */
package com.dralavik.jndi.hierarchy;

import com.dralavik.jndi.NameParser2;
import com.sun.jndi.ldap.LdapName;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class HNameParser implements NameParser2 {

	public Name parse(String name) throws NamingException {
		return parseName(name);
	}

	public static Name parseName(String name) throws NamingException {
		return new LdapName(name);
	}

	public static final Attributes parseNameAsAttributes(String name)
			throws NamingException {
		return parseNameAsAttributes(parseName(name));
	}

	/**
	 * Each component becomes one attribute; BasicAttributes.put replaces an attribute with the
	 * same id, so for "cn=a,cn=b" only one cn survives.
	 */
	public static final Attributes parseNameAsAttributes(Name name)
			throws NamingException {
		Attributes attrs = new BasicAttributes();
		for (int i = 0; i < name.size(); ++i) {
			attrs.put(parseAttribute(name.get(i)));
		}
		return attrs;
	}

	/**
	 * Keeps every component, duplicates included, in the name's index order.
	 */
	public static final Attribute[] parseNameAsAttributeArray(Name name)
			throws NamingException {
		Attribute[] attrs = new Attribute[name.size()];
		for (int i = 0; i < attrs.length; ++i) {
			attrs[i] = parseAttribute(name.get(i));
		}
		return attrs;
	}

	/**
	 * The id is the text before the first '=', and the rest is the unescaped value: "cn=a\,b"
	 * gives id cn with value a,b, while text without any '=' is an InvalidNameException.
	 */
	public static final Attribute parseAttribute(String attr)
			throws NamingException {
		if (null == attr) {
			throw new IllegalArgumentException();
		} else {
			int ei = attr.indexOf('=');
			if (-1 == ei) {
				throw new InvalidNameException(attr);
			}
			String id = attr.substring(0, ei);
			if (ei == attr.length()) {
				return new BasicAttribute(id);
			} else {
				String unescaped = unescapeAttributeValue(attr.substring(ei + 1));
				return new BasicAttribute(id, unescaped);
			}
		}
	}

	/**
	 * Inverse of parseNameAsAttributes: each attribute must carry exactly one value, which is
	 * written as id=escaped value and appended in the order getAll yields it.
	 */
	public static final Name parseName(Attributes attrs) throws NamingException {
		Name name = new LdapName("");
		NamingEnumeration ae = attrs.getAll();
		try {
			while (ae.hasMore()) {
				Attribute attr = (Attribute) ae.next();
				if (1 != attr.size())
					throw new IllegalArgumentException(attr.getID());
				StringBuffer nameComponent = new StringBuffer(attr.getID()).append(
						"=").append(escapeAttributeValue((String) attr.get()));
				name.add(nameComponent.toString());
			}
			return name;
		} finally {
			ae.close();
		}
	}

	public static final String unescapeAttributeValue(String value) {
		return LdapName.unescapeAttributeValue(value).toString();
	}

	public static final String escapeAttributeValue(String value) {
		return LdapName.escapeAttributeValue(value);
	}

	public String compose(String name, String prefix) throws NamingException {
		return composeName(name, prefix);
	}

	/**
	 * Joins with a comma and puts the prefix on the right, so ("cn=a", "o=x") gives "cn=a,o=x"; an
	 * empty side returns the other side unchanged.
	 */
	public static String composeName(String name, String prefix) {
		if (null == name || null == prefix)
			throw new IllegalArgumentException();
		if (name.equals(""))
			return prefix;
		if (prefix.equals(""))
			return name;
		StringBuffer attr = new StringBuffer(name.length() + 1
				+ prefix.length());
		attr.append(name).append(',').append(prefix);
		return attr.toString();
	}

	public Name compose(Name name, Name prefix) throws NamingException {
		return composeName(name, prefix);
	}

	/**
	 * CompositeName inputs are rejected as invalid; the result is a copy of prefix extended with
	 * name's components.
	 */
	public static Name composeName(Name name, Name prefix) throws NamingException {
		if (null == name || null == prefix)
			throw new IllegalArgumentException();
		if (name instanceof CompositeName)
			throw new InvalidNameException(name.toString());
		if (prefix instanceof CompositeName)
			throw new InvalidNameException(prefix.toString());
		/* XXX This is expensive, especially for LdapName. */
		Name result = (Name) prefix.clone();
		result.addAll(name);
		return result;
	}

	/**
	 * Inverse of the string composeName: base "o=x" with full "cn=a,o=x" gives "cn=a". The match
	 * is plain text, so it is sensitive to case and spacing.
	 */
	public String relative(String baseName, String fullName)
			throws NamingException {
		if (0 == baseName.length()) {
			return fullName;
		} else if (fullName.equals(baseName)) {
			return "";
		} else if (fullName.endsWith("," + baseName)) {
			return fullName.substring(0, fullName.length() - baseName.length()
					- 1);
		} else {
			throw new InvalidNameException();
		}
	}

	/**
	 * Removes base's components from the front of a copy of full one at a time, comparing them as
	 * exact strings; whatever remains of full is the result.
	 */
	public Name relative(Name base, Name full) throws NamingException {
		/* XXX This is expensive, especially for LdapName. */
		Name baseClone = (Name) base.clone();
		Name fullClone = (Name) full.clone();
		for (;;) {
			if (baseClone.isEmpty()) {
				return fullClone;
			} else {
				if (!((String) baseClone.remove(0))
						.equals((String) fullClone.remove(0))) {
					throw new InvalidNameException();
				}
			}
		}
	}

	/**
	 * Returns the index of the first component that starts with "ou=", matched case-sensitively,
	 * or -1 when there is none.
	 */
	public static final int organizationIndex(Name dn) {
		for (int i = 0; i < dn.size(); ++i) {
			if (dn.get(i).startsWith("ou=")) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the component at the highest index, or "" for an empty name.
	 */
	public static final String lastSuffix(Name name) {
		if (name.isEmpty())
			return "";
		else
			return name.get(name.size() - 1);
	}

	/**
	 * Returns every component except the one lastSuffix returns; an empty name yields a copy of
	 * itself.
	 */
	public static final Name firstPrefix(Name name) {
		if (name.isEmpty())
			return (Name) name.clone();
		else
			return name.getPrefix(name.size() - 1);
	}
}
