package com.dralavik.jndi.cc;

import com.dralavik.jndi.DBNameParser;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingException;

/**
 * <p>This class provides the name parser for the cc
 * Context object.</p>
 * <p>Caution: can not be used for paths with nodes that contain slashes
 */
public class CCName implements DBNameParser {

    /**
     * Don't do anything for now, since anything goes.
     */
    public String normalize(String name) throws NamingException {
        // Names are used exactly as given, with no case or whitespace changes.
        return name;
    }

    public Name normalize(Name name) throws NamingException {
        return name;
    }

    /**
     * Return null
     */
    public String relative(String name, String context) throws NamingException {
        // Relative names are not computed; callers always get null.
        return null;
    }

    /**
     *  Returns null
     */
    public Name relative(Name name, Name context) throws NamingException {
        return null;
    }

    /**
     * Compose the two names.
     * Specifically, return prefix followed by name.
     */
    public String compose(String name, String prefix) throws NamingException {
        if (prefix == null || name == null) {
            throw new IllegalArgumentException();
        }

        // An empty prefix or name returns the other unchanged. Otherwise, name b with prefix a
        // gives a/b.
        if (prefix.equals("")) {
            return name;
        } else if (name.equals("")) {
            return prefix;
        }

        // The name is parsed as a composite name, so slashes inside it split it into several
        // components.
        CompositeName compNm = new CompositeName(name);
        compNm.add(0, prefix);
        return compNm.toString();
    }

    /**
     * <p>Returns a composite name.</p>
     *
     * @param     name The name to be compounded with this context
     */
    public Name compose(Name name, Name prefix) throws NamingException {
        if (name == null || prefix == null) {
            throw new IllegalArgumentException();
        }
        // The prefix is cloned so neither argument is modified.
        Name newName = (Name) prefix.clone();
        newName.addAll(name);
        return newName;
    }

    /**
     * <p>Parse the string into a composite name.</p>
     *
     * @param       name The name to parse.
     */
    public Name parse(String name) throws NamingException {
        return new CompositeName(name);
    }

}
