/*
 * Maps user entries onto the UAI directory, which is opened through UAIFactory and wrapped in a
 * RefCountedDirContext. A name's trailing uid= component becomes the single name passed to that
 * directory, and the part before it is left to the base class, which turns it into registered_ctx
 * and assigned_ctx match values. Only user_id, registered_ctx and assigned_ctx are accepted as
 * attributes, and the two organization attributes are stripped again before results are returned.
 * Searches on uid are rewritten into matches on user_id.
 */
package com.dralavik.jndi.hierarchy.hac;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.EmptyNamingEnumeration;
import com.dralavik.jndi.SQLStrings;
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
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.SearchControls;

class HACUAINode extends HACxAINode {
    private static final String USER_ID_ATTR = "user_id";

    /**
     * Opens a new context from UAIFactory with the given environment and wraps it before
     * delegating to the two-argument constructor.
     */
    HACUAINode(Hashtable env, Name top) throws NamingException {
        this(top, new RefCountedDirContext((DirContext2)
                new UAIFactory().getInitialContext(env)));
    }

    /**
     * The environment is taken from impl rather than from the caller, and the base is told the
     * wrapped context is not LDAP.
     */
    HACUAINode(Name top, DirContext2 impl) throws NamingException {
        super(impl.getEnvironment(), top, impl, false);
    }

    HACUAINode(HACUAINode wrapper) throws NamingException {
        super(wrapper);
    }

    HACUAINode(HACUAINode parent, Name name, DirContext2 inner)
            throws NamingException {
        super(parent, name, inner);
    }

    //
    // Template method requirements
    //

    protected Context newInstance() throws NamingException {
        return new HACUAINode(this);
    }

    protected Context newInstance(Name name, DirContext2 impl)
            throws NamingException {
        return new HACUAINode(this, name, impl);
    }

    /**
     * A uid= component may only be last: [uid=x, sales] is rejected, while [sales, uid=x] passes.
     * The whole name is returned as the first element, with null as the second.
     */
    protected Name[] parseComponents(Name orig) throws NamingException {
        for (int i = 0; i < orig.size() - 1; i++) {
            if (orig.get(i).startsWith("uid=")) {
                // A uid= component may only appear as the last component
                throw new InvalidNameException(orig.toString());
            }
        }
        return new Name[]{orig, null};
    }

    /**
     * Continuation is never offered: the exception is rethrown with its stack trace refilled at
     * this point.
     */
    protected DirContext getContinuationDirContext(CannotProceedException ce) throws NamingException {
        ce.fillInStackTrace();
        throw ce;
    }

    protected CannotProceedException cpe(Name resolvedName, Name remainingName) throws NamingException {
        return cpe(null, resolvedName, remainingName);
    }

    /**
     * If the last component starts with uid=, the value parsed from it becomes the single
     * component. Otherwise the name stays empty, which makes the base lookup_internal and
     * exists_internal treat the name as this node itself without querying the directory.
     */
    protected Name decodeName(Name orig) throws NamingException {
        // A trailing uid= component becomes a single component;
        // otherwise the result is empty.
        Name result = new CompoundName("", UID_SYNTAX);
        String last = HNameParser.lastSuffix(orig);
        if (last.startsWith("uid=")) {
            // We have a matching UID
            result.add((String) HNameParser.parseAttribute(last).get());
        }
        return result;
    }

    /**
     * The uid= component is dropped before the base class reads the organization part, so [x, y,
     * uid=u] is decoded like [x, y]. Empty names go straight to the base.
     */
    protected Attributes decodeAttributes(Name orig) throws NamingException {
        int size = orig.size();
        if (size == 0) {
            return super.decodeAttributes(orig);
        }
        String last = orig.get(size - 1);
        if (last.startsWith("uid=")) {
            return super.decodeAttributes(orig.getPrefix(size - 1));
        } else {
            return super.decodeAttributes(orig);
        }
    }

    /**
     * Turns a raw user id from the wrapped directory into a name component: a non-empty id gets
     * the uid= prefix after escaping by HNameParser, and an empty string stays empty.
     */
    protected String encodeName(String orig) throws NamingException {
        if (orig.length() == 0) {
            return orig;
        }
        return "uid=" + HNameParser.escapeAttributeValue(orig);
    }

    //
    // Our type model
    //

    protected String getAttributeType(String id) {
        // uid is reported as the name-bearing type, user_id and the two organization attributes as
        // read-only, and any other id as not supported.
        if ("uid".equals(id)) {
            return ATTR_TYPE_DN;
        } else if (USER_ID_ATTR.equals(id)) {
            return ATTR_TYPE_READ_ONLY;
        } else if (REGISTERED_ATTR.equals(id) || ASSIGNED_ATTR.equals(id)) {
            return ATTR_TYPE_READ_ONLY;
        }
        return ATTR_TYPE_NOT_SUPPORTED;
    }

    /**
     * A null list means all three supported ids. Otherwise registered_ctx and assigned_ctx are
     * always requested, only user_id is kept from the caller's list, and other ids are dropped
     * without error. A user_id listed twice is added twice.
     */
    protected String[] decodeAttributeIds(String[] ids) throws NamingException {
        if (ids == null) {
            return new String[]{USER_ID_ATTR, REGISTERED_ATTR, ASSIGNED_ATTR};
        } else {
            ArrayList list = new ArrayList();
            list.add(REGISTERED_ATTR);
            list.add(ASSIGNED_ATTR);
            for (int i = 0; i < ids.length; i++) {
                String id = ids[i];
                if (USER_ID_ATTR.equals(id)) {
                    list.add(id);
                }
            }
            return (String[])
                    list.toArray(new String[list.size()]);
        }
    }

    /**
     * This only validates: any id outside the three supported ones raises
     * InvalidAttributeIdentifierException. The enumeration is closed even on that throw, and orig
     * is returned unchanged.
     */
    protected Attributes decodeAttributes(Attributes orig) throws NamingException {
        NamingEnumeration ae = orig.getIDs();
        try {
            while (ae.hasMore()) {
                String id = (String) ae.next();
                if (USER_ID_ATTR.equals(id) ||
                        REGISTERED_ATTR.equals(id) ||
                        ASSIGNED_ATTR.equals(id)) {
                } else {
                    throw new InvalidAttributeIdentifierException(id);
                }
            }
        } finally {
            ae.close();
        }
        return orig;
    }

    /**
     * The removal works on a clone, so the caller's set keeps the organization attributes;
     * getObjectInstance has already folded their values into the rebuilt name.
     */
    protected Attributes encodeAttributes(Attributes orig) throws NamingException {
        Attributes attrs = (Attributes) orig.clone();
        attrs.remove(REGISTERED_ATTR);
        attrs.remove(ASSIGNED_ATTR);
        return attrs;
    }

    //
    // Namespace functionality to support lookup of (possibly wildcarded) UIDs
    //

    protected NamingEnumeration search_internal(Name name,
                                                Attributes attrs,
                                                SearchControls ctls)
            throws NamingException {
        // Searches without a uid attribute go to the base unchanged.
        if (attrs == null) {
            return super.search_internal(name, attrs, ctls);
        }

        Attribute attr = attrs.get("uid");
        if (attr == null) {
            return super.search_internal(name, attrs, ctls);
        }
        // A uid with no value, or a null value, only checks that the base name exists and returns
        // no results; more than one value is refused.
        int size = attr.size();
        if (size == 0) {
            exists_internal(name);
            return new EmptyNamingEnumeration();
        } else if (size > 1) {
            throw new OperationNotSupportedException("search: " + attr);
        }
        String uid = (String) attr.get();
        if (uid == null) {
            exists_internal(name);
            return new EmptyNamingEnumeration();
        }
        // The uid match is cloned away: "*" matches any user and so adds nothing, any other value
        // that SQLStrings.wildcard reports as a wildcard is refused, and a plain value becomes an
        // equality match on user_id.
        attrs = (Attributes) attrs.clone();
        attrs.remove("uid");
        if ("*".equals(uid)) {
        } else if (SQLStrings.wildcard(uid, '*')) {
            throw new OperationNotSupportedException("search: " + uid);
        } else {
            attrs.put(USER_ID_ATTR, uid);
        }
        return super.search_internal(name, attrs, ctls);
    }

    /**
     * An empty Properties syntax gives a flat CompoundName, which holds at most one component.
     */
    private static final Properties UID_SYNTAX = new Properties();
}
