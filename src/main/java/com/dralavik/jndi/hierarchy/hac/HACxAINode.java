/*
 * Wraps a DirContext2 and splits each hierarchical name into three parts: the prefix before the
 * organization component, kept as top; the organization component, matched as registered_ctx; and
 * the components after it, matched as assigned_ctx. Reads such as lookup, existence checks, list
 * and getAttributes are done as searches on the wrapped context, filtered on those two attribute
 * values. Search results are turned back into full names by prepending top, the registered value
 * and the assigned components to the encoded entry name. Subclasses supply the decodeName,
 * encodeName and newInstance hooks. Writes are limited to replacing or removing assigned_ctx
 * through createSubcontext and destroySubcontext.
 */
package com.dralavik.jndi.hierarchy.hac;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.hierarchy.DirContextWrapper;
import com.dralavik.jndi.hierarchy.HNameParser;
import com.dralavik.jndi.hierarchy.HierarchyConstants;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Base class for HAC nodes that map the organization part of a name onto
 * the <code>registered_ctx</code> and <code>assigned_ctx</code> attributes
 * of the wrapped directory context.
 */
abstract class HACxAINode extends DirContextWrapper
        implements HierarchyConstants {

    /**
     * This prefix of the name comes before the organization component. The copy and child
     * constructors pass it on unchanged, and getObjectInstance prepends it to every search
     * result's name.
     */
    private final Name top;
    protected static final String REGISTERED_ATTR = "registered_ctx";
    protected static final String ASSIGNED_ATTR = "assigned_ctx";

    HACxAINode(Hashtable env, Name top, DirContext2 impl, boolean ldap)
            throws NamingException {
        super(env, new HNameParser(), top.toString(), impl, ldap);
        // If organizationIndex returns 2 for a four-component top, only the first two components
        // are kept. With -1, the whole name is kept.
        int ouIndex = HNameParser.organizationIndex(top);
        if (ouIndex == -1) {
            this.top = top;
        } else {
            this.top = top.getPrefix(ouIndex);
        }
        debug("<init>", this);
    }

    HACxAINode(HACxAINode wrapper) throws NamingException {
        super(wrapper);
        top = wrapper.top;
    }

    HACxAINode(HACxAINode parent, Name name, DirContext2 inner)
            throws NamingException {
        super(parent, name, inner);
        top = parent.top;
    }

    //
    // Abstract behavior reused by subclasses
    //

    protected Attributes decodeAttributes(Name orig) throws NamingException {
        // The organization component is the registered value, the rest
        // after it the assigned value; " " stands for a missing value.
        int ouIndex = HNameParser.organizationIndex(orig);
        String registered;
        String assigned;
        // For [x, y, z] with organization index 1, registered is y and assigned is the string form
        // of the suffix [z]. When there is no organization component, or either part is empty, the
        // value is " ", which get() later reads back as missing.
        if (ouIndex == -1) {
            registered = " ";
            assigned = " ";
        } else {
            registered = orig.get(ouIndex);
            if (registered.length() == 0) {
                registered = " ";
            }
            assigned = orig.getSuffix(ouIndex + 1).toString();
            if (assigned.length() == 0) {
                assigned = " ";
            }
        }
        Attributes result = new BasicAttributes();
        result.put(REGISTERED_ATTR, registered);
        result.put(ASSIGNED_ATTR, assigned);
        return result;
    }


    /**
     * The list entry's name is encoded by the subclass, and its class name is that of the concrete
     * node class. The name is flagged as relative.
     */
    protected Object getObjectInstance(NameClassPair ncp, Name base)
            throws NamingException {
        return new NameClassPair(encodeName(ncp.getName()),
                getClass().getName(),
                true);
    }

    /**
     * The bound object is resolved under the full name, which is the parsed encoded name composed
     * onto base. The returned Binding keeps only the encoded relative name.
     */
    protected Object getObjectInstance(Binding binding, Name base)
            throws NamingException {
        String name = encodeName(binding.getName());
        Name n = composeName(parseName(name), base);
        Object obj = getObjectInstance(binding.getObject(), n, null);
        return new Binding(name, obj, true);
    }

    protected Object getObjectInstance(SearchResult sr, Name base)
            throws NamingException {
        // sr's name is relative to the root of an HAC, create name to
        // create the Node.
        Name name = HNameParser.parseName(encodeName(sr.getName()));
        Attributes attrs = sr.getAttributes();
        String registered = get(attrs, REGISTERED_ATTR, null);
        // The name is rebuilt when a registered value is present. For example, with encoded name
        // [uid=u], registered r and assigned a1,a2 parsed into two components, the result is [r,
        // a1, a2, uid=u], and top is then added in front. If registered is absent or " ", only the
        // encoded name remains.
        if (registered != null) {
            name.addAll(0, HNameParser.parseName(get(attrs, ASSIGNED_ATTR, "")));
            name.add(0, registered);
        }
        // prepend top
        name.addAll(0, top);

        // The name is made relative to base, and the attributes pass through the subclass
        // encodeAttributes before the object is built.
        String rel = relativeName(base, name).toString();
        attrs = encodeAttributes(attrs);
        Object obj = getObjectInstance(sr.getObject(), name, attrs);
        return new SearchResult(rel, obj, attrs);
    }

    protected Object lookup_internal(Name orig) throws NamingException {
        Name name = decodeName(orig);
        // An empty decoded name means this node itself, so a new instance is returned without
        // querying impl.
        if (name.size() == 0) {
            return newInstance();
        }
        Attributes attrs = decodeAttributes(orig);
        // Use a search so the result can be turned into a Node
        SearchControls ctls = new SearchControls();
        // A base-object search limited to one result stands in for a read. It must also match both
        // organization values, so an entry stored under another organization is reported as
        // NameNotFoundException.
        ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
        ctls.setCountLimit(1);
        ctls.setTimeLimit(0);
        ctls.setReturningAttributes(new String[]{REGISTERED_ATTR, ASSIGNED_ATTR});
        ctls.setReturningObjFlag(true);
        ctls.setDerefLinkFlag(false);

        NamingEnumeration ne = impl.search(name, attrs, ctls);
        try {
            if (ne.hasMore()) {
                SearchResult sr = (SearchResult) ne.next();
                // The result is converted with orig as base, and only its object is returned.
                return ((SearchResult) getObjectInstance(sr, orig)).getObject();
            } else {
                throw new NameNotFoundException(orig.toString());
            }
        } finally {
            ne.close();
        }
    }

    /**
     * This is the same search as lookup_internal but without returned objects: it either returns
     * or throws NameNotFoundException. An empty decoded name always counts as existing.
     */
    protected void exists_internal(Name orig) throws NamingException {
        Name name = decodeName(orig);
        if (name.size() == 0) {
            return;
        }
        Attributes attrs = decodeAttributes(orig);
        // Use a search to test for the entry
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
        ctls.setCountLimit(1);
        ctls.setTimeLimit(0);
        ctls.setReturningAttributes(new String[]{REGISTERED_ATTR, ASSIGNED_ATTR});
        ctls.setReturningObjFlag(false);
        ctls.setDerefLinkFlag(false);

        NamingEnumeration ne = impl.search(name, attrs, ctls);
        try {
            if (!(ne.hasMore())) {
                throw new NameNotFoundException(orig.toString());
            }
        } finally {
            ne.close();
        }
    }

    protected NamingEnumeration list_internal(Name orig, boolean bindings)
            throws NamingException {
        // Unlike lookup, there is no shortcut for an empty decoded name. Children are found by a
        // one-level search filtered on the organization values, and the raw enumeration is wrapped
        // with orig as base.
        Name name = decodeName(orig);
        Attributes attrs = decodeAttributes(orig);
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        ctls.setCountLimit(0);
        ctls.setTimeLimit(0);
        ctls.setReturningAttributes(new String[]{REGISTERED_ATTR, ASSIGNED_ATTR});
        ctls.setReturningObjFlag(false);
        ctls.setDerefLinkFlag(false);
        if (bindings) {
            return new ListBindingsWrapper(impl.search(name, attrs, ctls), orig);
        } else {
            return new ListWrapper(impl.search(name, attrs, ctls), orig);
        }
    }

    protected void bind_internal(Name orig, Object obj, Attributes attrs, boolean replace)
            throws NamingException {
        // Entries are never created, removed or renamed through this view. Only assigned_ctx
        // changes, through createSubcontext and destroySubcontext.
        throw new OperationNotSupportedException("bind");
    }

    protected void unbind_internal(Name orig) throws NamingException {
        throw new OperationNotSupportedException("unbind");
    }

    protected void rename_internal(Name oldName, Name newName)
            throws NamingException {
        throw new OperationNotSupportedException("rename");
    }

    protected DirContext createSubcontext_internal(Name orig, Attributes attrs)
            throws NamingException {
        Name name = decodeName(orig);
        Attributes opAttrs = decodeAttributes(orig);
        // Reject unsupported attribute ids
        decodeAttributes(attrs);
        // Currently registered value
        String registered;
        try {
            registered = get(impl.getAttributes(name, new String[]{REGISTERED_ATTR}),
                    REGISTERED_ATTR, "");
        } catch (NameNotFoundException ne) {
            throw new InvalidNameException(orig.toString());
        }
        // New registered value must match the existing one
        if (!(registered.equals(get(opAttrs, REGISTERED_ATTR, "")))) {
            // get maps both a missing value and " " to "", so an entry with no registered value
            // matches a name that has no organization component. A mismatch reports the stored
            // value in the exception.
            throw new NoPermissionException(registered);
        }
        // Set the assigned value
        attrs = new BasicAttributes();
        // Only assigned_ctx taken from the name is written, replacing the stored value, and the
        // caller's attrs are discarded after validation. The node is then fetched through
        // lookup_internal, which throws NameNotFoundException if the entry still does not match.
        Attribute attr = opAttrs.get(ASSIGNED_ATTR);
        if (attr == null) {
            throw new InvalidNameException(orig.toString());
        }
        attrs.put(attr);
        impl.modifyAttributes(name, DirContext.REPLACE_ATTRIBUTE, attrs);
        return (DirContext) lookup_internal(orig);
    }

    protected void destroySubcontext_internal(Name orig) throws NamingException {
        Name name = decodeName(orig);
        Attributes opAttrs = decodeAttributes(orig);
        // Remove an existing assigned value
        Attributes attrs = new BasicAttributes();
        Attribute attr = opAttrs.get(ASSIGNED_ATTR);
        if (attr == null) {
            throw new InvalidNameException(orig.toString());
        }
        attrs.put(attr);
        // REMOVE_ATTRIBUTE with a value removes only that value of assigned_ctx from the entry.
        impl.modifyAttributes(name, DirContext.REMOVE_ATTRIBUTE, attrs);
    }

    protected Attributes getAttributes_internal(Name orig, String[] attrsToReturn)
            throws NamingException {
        // Namespace test
        exists_internal(orig);
        // exists_internal throws NameNotFoundException before any read when the entry does not
        // match the organization values.
        return super.getAttributes_internal(orig, attrsToReturn);
    }

    protected NamingEnumeration search_internal(Name orig,
                                                Attributes matchingAttrs,
                                                SearchControls ctls)
            throws NamingException {
        Attributes attrs;
        // The caller's set is cloned so the organization values added below do not change it; null
        // becomes an empty set.
        if (matchingAttrs == null) {
            attrs = new BasicAttributes();
        } else {
            attrs = (Attributes) matchingAttrs.clone();
        }
        // parse the base
        Attributes orgAttrs = decodeAttributes(orig);
        int searchScope = ctls.getSearchScope();
        switch (searchScope) {
            // Object and one-level scopes both require the exact registered and assigned values
            // from the base name, which are " " where absent.
            case SearchControls.OBJECT_SCOPE:    // the base
                // handle matching of both values
                attrs.put(orgAttrs.get(REGISTERED_ATTR));
                attrs.put(orgAttrs.get(ASSIGNED_ATTR));
                break;
            case SearchControls.ONELEVEL_SCOPE:  // any children
                // handle matching the specific values
                attrs.put(orgAttrs.get(REGISTERED_ATTR));
                attrs.put(orgAttrs.get(ASSIGNED_ATTR));
                break;
            case SearchControls.SUBTREE_SCOPE:   // anything
                // (<registered>,*,<assigned>)(<registered>,<assigned>)
                String registered = get(orgAttrs, REGISTERED_ATTR, null);
                if (registered == null) {
                    attrs.put(REGISTERED_ATTR, "*");
                } else {
                    attrs.put(REGISTERED_ATTR, registered);
                }
                String assigned = get(orgAttrs, ASSIGNED_ATTR, null);
                if (assigned == null) {
                    attrs.put(ASSIGNED_ATTR, "*");
                } else {
                    BasicAttribute attr = new BasicAttribute(ASSIGNED_ATTR);
                    attr.add(assigned);
                    attr.add("*," + assigned);
                    attrs.put(attr);
                }
                break;
            default:
                // An unknown scope throws IllegalArgumentException rather than a NamingException.
                throw new IllegalArgumentException("" + searchScope);
        }
        return super.search_internal(orig, attrs, ctls);
    }

    protected String get(Attributes attrs, String id, String defaultValue)
            throws NamingException {
        // A missing attribute, an attribute with no values and the " " placeholder all yield
        // defaultValue. Only the first value is read.
        Attribute attr = attrs.get(id);
        if (attr == null || (attr.size() == 0)) {
            return defaultValue;
        }
        String value = (String) attr.get();
        if (" ".equals(value)) {
            return defaultValue;
        } else {
            return value;
        }
    }

    /**
     * Doubles each backslash and escapes each '*', so a*b\c becomes a\*b\\c. Null and empty
     * strings pass through unchanged.
     */
    private String escape(String orig) {
        if (orig == null || orig.length() == 0) {
            return orig;
        }
        StringBuffer buf = new StringBuffer(orig.length() * 2);
        char[] ch = orig.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            switch (c) {
                case '\\':
                    buf.append("\\\\");
                    break;
                case '*':
                    buf.append("\\*");
                    break;
                default:
                    buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Every backslash is dropped, so a\*b becomes a*b and a\\b becomes ab. Null and empty strings
     * pass through unchanged.
     */
    private String unescape(String orig) {
        if (orig == null || orig.length() == 0) {
            return orig;
        }
        StringBuffer buf = new StringBuffer(orig.length());
        char[] ch = orig.toCharArray();
        for (int i = 0; i < ch.length; i++) {
            char c = ch[i];
            switch (c) {
                case '\\':
                    continue;
                default:
                    buf.append(c);
            }
        }
        return buf.toString();
    }

}
