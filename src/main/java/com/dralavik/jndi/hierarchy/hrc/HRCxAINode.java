/*
 * Presents an HRC directory whose names carry an organization component by translating between
 * those names and searches on the wrapped context. Names are decoded for the inner context, and
 * the organization component becomes a registered_ctx matching attribute. On the way out, search
 * results are rebuilt into full names by putting the registered value and then the top prefix back
 * in front. Lookup, existence, listing and attribute reads all run as searches against impl; bind,
 * unbind and rename are refused.
 */
package com.dralavik.jndi.hierarchy.hrc;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.hierarchy.DirContextWrapper;
import com.dralavik.jndi.hierarchy.HNameParser;
import com.dralavik.jndi.hierarchy.HierarchyConstants;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Base class for HRC nodes that map the organization part of a name onto
 * the <code>registered_ctx</code> attribute of the wrapped directory
 * context. The registration twin of hac.HRCxAINode: HRC names hold no
 * assignment.
 */
abstract class HRCxAINode extends DirContextWrapper
        implements HierarchyConstants {

    /**
     * The root name without its organization component; constructors derived from a parent or
     * wrapper share it.
     */
    private final Name top;
    protected static final String REGISTERED_ATTR = "registered_ctx";

    HRCxAINode(Hashtable env, Name top, DirContext2 impl, boolean ldap)
            throws NamingException {
        super(env, new HNameParser(), top.toString(), impl, ldap);
        int ouIndex = HNameParser.organizationIndex(top);
        if (ouIndex == -1) {
            this.top = top;
        } else {
            // getPrefix keeps the components before the organization: for top [x, y, org, z] with
            // the organization at index 2, top is [x, y].
            this.top = top.getPrefix(ouIndex);
        }
        debug("<init>", this);
    }

    HRCxAINode(HRCxAINode wrapper) throws NamingException {
        super(wrapper);
        top = wrapper.top;
    }

    HRCxAINode(HRCxAINode parent, Name name, DirContext2 inner)
            throws NamingException {
        super(parent, name, inner);
        top = parent.top;
    }

    //
    // Abstract behavior reused by subclasses
    //

    protected Attributes decodeAttributes(Name orig) throws NamingException {
        // The organization component is the registered value;
        // " " stands for a missing value.
        int ouIndex = HNameParser.organizationIndex(orig);
        // A single blank stands in for a missing or empty registered value; get turns it back into
        // its default value.
        String registered = " ";
        if (ouIndex != -1) {
            registered = orig.get(ouIndex);
            if (registered.length() == 0) {
                registered = " ";
            }
        }
        Attributes result = new BasicAttributes();
        result.put(REGISTERED_ATTR, registered);
        return result;
    }


    protected Object getObjectInstance(NameClassPair ncp, Name base)
            throws NamingException {
        // Every listed entry reports this node's class and a relative name.
        return new NameClassPair(encodeName(ncp.getName()),
                getClass().getName(),
                true);
    }

    protected Object getObjectInstance(Binding binding, Name base)
            throws NamingException {
        String name = encodeName(binding.getName());
        // The binding's object is resolved against its full name, composed from the encoded
        // relative name and base.
        Name n = composeName(parseName(name), base);
        Object obj = getObjectInstance(binding.getObject(), n, null);
        return new Binding(name, obj, true);
    }

    protected Object getObjectInstance(SearchResult sr, Name base)
            throws NamingException {
        // sr's name is relative to the root of an HRC, create name to
        // create the Node.
        Name name = HNameParser.parseName(encodeName(sr.getName()));
        Attributes attrs = sr.getAttributes();
        String registered = get(attrs, REGISTERED_ATTR, null);
        if (registered != null) {
            // Rebuilding the full name: for registered r, top [x] and result name [n], the name
            // becomes [r, n] and then [x, r, n], which relativeName expresses against base.
            name.add(0, registered);
        }
        // prepend top
        name.addAll(0, top);

        String rel = relativeName(base, name).toString();
        attrs = encodeAttributes(attrs);
        Object obj = getObjectInstance(sr.getObject(), name, attrs);
        return new SearchResult(rel, obj, attrs);
    }

    protected Object lookup_internal(Name orig) throws NamingException {
        Name name = decodeName(orig);
        if (name.size() == 0) {
            // An empty decoded name is this node's own root, returned through newInstance without
            // a search.
            return newInstance();
        }
        Attributes attrs = decodeAttributes(orig);
        // Use a search so the result can be turned into a Node
        SearchControls ctls = new SearchControls();
        // An object-scope search limited to one result that must also match the registered value,
        // so an entry under another organization is not found; the object is returned so the node
        // can be built.
        ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
        ctls.setCountLimit(1);
        ctls.setTimeLimit(0);
        ctls.setReturningAttributes(new String[]{REGISTERED_ATTR});
        ctls.setReturningObjFlag(true);
        ctls.setDerefLinkFlag(false);

        NamingEnumeration ne = impl.search(name, attrs, ctls);
        try {
            if (ne.hasMore()) {
                SearchResult sr = (SearchResult) ne.next();
                return ((SearchResult) getObjectInstance(sr, orig)).getObject();
            } else {
                // No match means the name does not exist; the original name is reported, and the
                // enumeration is closed either way.
                throw new NameNotFoundException(orig.toString());
            }
        } finally {
            ne.close();
        }
    }

    protected void exists_internal(Name orig) throws NamingException {
        Name name = decodeName(orig);
        // The empty name always exists.
        if (name.size() == 0) {
            return;
        }
        Attributes attrs = decodeAttributes(orig);
        // Use a search to test for the entry
        SearchControls ctls = new SearchControls();
        ctls.setSearchScope(SearchControls.OBJECT_SCOPE);
        ctls.setCountLimit(1);
        ctls.setTimeLimit(0);
        ctls.setReturningAttributes(new String[]{REGISTERED_ATTR});
        // Same search as lookup_internal but without the object, since only presence is tested.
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
        Name name = decodeName(orig);
        Attributes attrs = decodeAttributes(orig);
        SearchControls ctls = new SearchControls();
        // Children are searched one level below the decoded name and must carry the same
        // registered value; orig goes to the wrapper along with the results.
        ctls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        ctls.setCountLimit(0);
        ctls.setTimeLimit(0);
        ctls.setReturningAttributes(new String[]{REGISTERED_ATTR});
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
        // Binding, unbinding and renaming are refused here with OperationNotSupportedException.
        throw new OperationNotSupportedException("bind");
    }

    protected void unbind_internal(Name orig) throws NamingException {
        throw new OperationNotSupportedException("unbind");
    }

    protected void rename_internal(Name oldName, Name newName)
            throws NamingException {
        throw new OperationNotSupportedException("rename");
    }

    protected Attributes getAttributes_internal(Name orig, String[] attrsToReturn)
            throws NamingException {
        // Namespace test
        exists_internal(orig);
        // exists_internal above throws NameNotFoundException for a missing name before the
        // attributes are read.
        return super.getAttributes_internal(orig, attrsToReturn);
    }

    protected NamingEnumeration search_internal(Name orig,
                                                Attributes matchingAttrs,
                                                SearchControls ctls)
            throws NamingException {
        Attributes attrs;
        if (matchingAttrs == null) {
            attrs = new BasicAttributes();
        } else {
            // The caller's attributes are cloned so adding the registered value does not change
            // them.
            attrs = (Attributes) matchingAttrs.clone();
        }
        // parse the base
        Attributes orgAttrs = decodeAttributes(orig);
        int searchScope = ctls.getSearchScope();
        switch (searchScope) {
            case SearchControls.OBJECT_SCOPE:    // the base
            case SearchControls.ONELEVEL_SCOPE:  // any children
                // Base and one-level searches match the base's registered value exactly, blank
                // placeholder included.
                attrs.put(orgAttrs.get(REGISTERED_ATTR));
                break;
            case SearchControls.SUBTREE_SCOPE:   // anything
                String registered = get(orgAttrs, REGISTERED_ATTR, null);
                if (registered == null) {
                    // A subtree search with no registered value in the base matches with *
                    // instead; get has already mapped the blank to null.
                    attrs.put(REGISTERED_ATTR, "*");
                } else {
                    attrs.put(REGISTERED_ATTR, registered);
                }
                break;
            default:
                // Any other scope is rejected with the scope number as the message.
                throw new IllegalArgumentException("" + searchScope);
        }
        return super.search_internal(orig, attrs, ctls);
    }

    protected String get(Attributes attrs, String id, String defaultValue)
            throws NamingException {
        Attribute attr = attrs.get(id);
        // Only the first value counts; a missing or empty attribute, or the blank placeholder,
        // gives defaultValue.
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

}
