/*
 * Turns account names into attributes and back. parse builds an LDAP-syntax name, and
 * parseAttributes splits each of its components into one id/value attribute through
 * parseAttribute. normalize uses those attributes to rebuild a name holding only accountNumber and
 * accountContext. Names can also be joined as strings with compose or rebuilt from a database row
 * by toString, while the relative operations and the Name-based compose are refused.
 */
package com.dralavik.jndi.aai;

import com.dralavik.jndi.DBNameParser;
import com.sun.jndi.ldap.LdapName;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

public class AAIName implements DBNameParser{

	public Name parse(String name) throws NamingException {
		return (new LdapName(name));
	}

	/**
	 * Composite names are refused outright. For any other name each component becomes one
	 * attribute, and a repeated id replaces the earlier one because BasicAttributes.put replaces
	 * by id.
	 */
	public Attributes parseAttributes(Name name) throws NamingException {
		if (name instanceof CompositeName) {
			throw new IllegalArgumentException(name.toString());
		}
		Attributes all_attrs = new BasicAttributes();
		
		for (int i=0; i<name.size(); i++) {
			all_attrs.put(parseAttribute(name.get(i)));
		}

		return all_attrs;
	}
	
	/**
	 * The component is parsed again as a name, so a string that holds several comma-separated RDNs
	 * is rejected rather than split.
	 */
	public Attribute parseAttribute(String attrString) throws NamingException {
		Name name = parse(attrString);
		
		if (name.size() != 1) {
			// "LDAP name syntax error (extra RDNs found when parsing attr"
			throw new InvalidNameException(attrString);
		}
		
		// Parse constant attribute in component
		String component = name.get(0);
		// A component without '=' has no id to return.
		int where = component.indexOf('=');
		if (where == -1) {
			// "DN not properly formatted: missing '=' in component"
			throw new InvalidNameException(attrString);
		}
		
		// Get attr_id and attr_value
		String attr_id = component.substring(0, where);
		if (where == component.length()) {
			// Attribute specified without value
			return new BasicAttribute(attr_id);
		} else {
			// Only the first '=' separates id from value, so "accountNumber=12=3" yields id
			// accountNumber and value "12=3".
			String attr_value= component.substring(where + 1);
			return new BasicAttribute(attr_id, attr_value);
		}
	}

	public String normalize(String name) throws NamingException{
		return normalize(parse(name)).toString();
	}

	public Name normalize(Name name) throws NamingException{
		
		// An empty name comes back as the same object, unchanged.
		if (name.size() == 0) {
			return name;
		}
		/*
		** Rebuild the name as accountNumber followed by accountContext.
		*/
		String[] id = new String[2];
		id[0] = "accountContext";
		id[1] = "accountNumber";
		
		// The default BasicAttributes is case-sensitive, so the lookups below match only the exact
		// ids accountContext and accountNumber.
		Attributes atts = parseAttributes(name);
		
		// More than two distinct ids cannot fit the two-part result.
		if (atts.size() > id.length) {
			throw new InvalidNameException (name.toString());
		}
		Name new_name = new LdapName("");
		// Runs from index 1 down to 0, so accountNumber is added before accountContext.
		for (int i= id.length-1; i > -1; i--) {
			Attribute attribute = atts.get(id[i]);
			String el = null;
			// A missing accountContext is filled in with an empty value, while a missing
			// accountNumber fails in the branch below.
			if (attribute == null && id[i].equalsIgnoreCase("accountContext")) {
			/*
			**	if accountContext is not in the name, we insert it here
			*/			
				el = id[i] + "=" +
					LdapName.escapeAttributeValue(LdapName.unescapeAttributeValue(""));
			}
			else if((attribute == null) || (attribute.size() != 1)) {
				throw new InvalidNameException(name.toString());
			}
			// The value is unescaped and then escaped again, so differently escaped spellings of
			// one value come out as the same text.
			if (el == null) {
				el = id[i] + "=" +
				LdapName.escapeAttributeValue(LdapName.unescapeAttributeValue((String)attribute.get(0)));
			}
			new_name.add(el);
		}
		return new_name;
	}
	
	public String relative(String name,String pfx) throws NamingException{
		throw new OperationNotSupportedException("relative");
	}
	
	public Name relative(Name name, Name ctx) throws NamingException{
		throw new OperationNotSupportedException("relative");
	}
	
	public String compose(String name,String pfx) throws NamingException{
		// Joins with a comma and no escaping, e.g. compose("accountNumber=7", "o=x") gives
		// "accountNumber=7,o=x".
		return (new StringBuffer()).append(name).append(",").append(pfx).toString();
	}
	
	public Name compose(Name name, Name prefix) throws NamingException{
		throw new OperationNotSupportedException("compose");
	}
	
	/**
	 * Reads only the current row, so the caller must already have positioned rset. A null column
	 * is left out, and the comma follows the context part, so a row with a null context yields
	 * just "accountNumber=...".
	 */
	static String toString(ResultSet rset) throws SQLException{
		StringBuffer sb = new StringBuffer();

		// accountContext
		String attr = rset.getString("accountcontext");
		if (attr != null) {
		sb.append((new StringBuffer()).append("accountContext").append("=").append(LdapName.escapeAttributeValue(attr)).toString());
		sb.append(",");
		}
		
		// accountnumber
		attr = rset.getString("accountnumber");
		if (attr != null) {
			sb.append((new StringBuffer()).append("accountNumber").append("=").append(LdapName.escapeAttributeValue(attr)).toString());
		}

		return sb.toString();
	}
}
