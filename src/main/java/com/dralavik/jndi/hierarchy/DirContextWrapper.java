/*
 * Adapts a backend DirContext2 held in impl to FedDirContext by translating names, attributes and
 * attribute ids in both directions. Each *_internal method decodes the caller's names and
 * attributes with the subclass hooks and forwards the call to impl. It then turns what comes back
 * into the caller's form with encodeName, encodeAttributes and newInstance. Enumerations from
 * list, listBindings and search are wrapped so that each element is translated only when it is
 * fetched. Attribute writes and search filters are first checked against the type that
 * getAttributeType reports for each id.
 */
package com.dralavik.jndi.hierarchy;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.EmptyNamingEnumeration;
import com.dralavik.jndi.NameParser2;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public abstract class DirContextWrapper extends FedDirContext {
	protected DirContextWrapper(Hashtable env, NameParser2 parser, String suffix, DirContext2 impl, boolean initializeContext_)
			throws NamingException {
		super(env, parser, suffix, initializeContext_);
		this.impl = impl;
	}

	/**
	 * Asks the source's backend for a new instance of its context by looking up the empty name, as
	 * JNDI defines, so each wrapper owns and closes its own impl.
	 */
	protected DirContextWrapper(DirContextWrapper impl_)
			throws NamingException {
		super(impl_);
		this.impl = (DirContext2) impl_.impl.lookup("");
	}

	/**
	 * A non-null partition is closed here and not stored; the backend again comes from a lookup of
	 * the empty name on the source's impl.
	 */
	protected DirContextWrapper(DirContextWrapper impl_, Name name,
			DirContext2 partition) throws NamingException {
		super(impl_, name);
		if (null != partition) {
			partition.close();
		}
		this.impl = (DirContext2) impl_.impl.lookup("");
	}

	/**
	 * Hook that lets subclasses hide names: the translating getObjectInstance overloads return
	 * null for any name rejected here, and this default accepts every name.
	 */
	protected boolean isValidName(Name name) {
		return true;
	}

	/**
	 * Maps a caller-side name to the backend's form; every incoming name passes through here
	 * before reaching impl.
	 */
	protected abstract Name decodeName(Name name) throws NamingException;

	/**
	 * Maps a backend name component back to the caller's form; applied to names found in list,
	 * binding and search results.
	 */
	protected abstract String encodeName(String name) throws NamingException;

	/**
	 * Must return one of the four ATTR_TYPE_* fields, because callers compare with ==; any other
	 * value ends in InternalError.
	 */
	protected abstract String getAttributeType(String id);

	protected abstract String[] decodeAttributeIds(String[] ids)
			throws NamingException;

	protected abstract Attributes decodeAttributes(Attributes as)
			throws NamingException;

	protected abstract Attributes encodeAttributes(Attributes as)
			throws NamingException;

	protected abstract Context newInstance(Name name, DirContext2 ctx)
			throws NamingException;

	/**
	 * Encodes the backend name and checks it in full under scopeName; the returned pair reports
	 * this wrapper's class name in place of the backend's.
	 */
	protected Object getObjectInstance(NameClassPair object, Name scopeName)
			throws NamingException {
		String encodedName = encodeName(object.getName());
		Name scopedName = composeName(parseName(encodedName), scopeName);
		if (!isValidName(scopedName))
			return null;
		else
			return new NameClassPair(encodedName, getClass().getName(),
					object.isRelative());
	}

	protected Object getObjectInstance(Binding binding, Name scopeName)
			throws NamingException {
		String encodedName = encodeName(binding.getName());
		Name scopedName = composeName(parseName(encodedName), scopeName);
		if (!isValidName(scopedName))
			return null;
		// The bound object is passed along with its full scoped name, so a backend subcontext is
		// rewrapped at the right place.
		Object encodedObject = getObjectInstance(binding.getObject(),
				scopedName, null);
		return new Binding(encodedName, encodedObject, binding.isRelative());
	}

	protected Object getObjectInstance(SearchResult result, Name scopeName)
			throws NamingException {
		String encodedName = encodeName(result.getName());
		Name scopedName = composeName(parseName(encodedName), scopeName);
		if (!isValidName(scopedName))
			return null;
		// The attributes are encoded once and the same set is used both to build the object and to
		// fill the result.
		Attributes encodedAttrs = encodeAttributes(result.getAttributes());
		Object encodedObject = getObjectInstance(result.getObject(),
				scopedName, encodedAttrs);
		return new SearchResult(encodedName, encodedObject, encodedAttrs,
				result.isRelative());
	}

	/**
	 * Backend subcontexts become new wrappers through newInstance; an object that is not a
	 * DirContext2 fails the cast and falls back to FedDirContext's getObjectInstance.
	 */
	protected Object getObjectInstance(Object object, Name name,
			Attributes attrs) throws NamingException {
		if (null == object)
			return null;
		try {
			return newInstance(name, (DirContext2) object);
		} catch (ClassCastException e) {
			return super.getObjectInstance(object, name, attrs);
		}
	}

	public void close() throws NamingException {
		// impl is closed first, and the finally block still closes the superclass when that call
		// throws.
		try {
			impl.close();
		} finally {
			super.close();
		}
	}

	/**
	 * The environment is read and changed on impl, not on the superclass.
	 */
	public Object addToEnvironment(String propName, Object propVal)
			throws NamingException {
		return impl.addToEnvironment(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return impl.removeFromEnvironment(propName);
	}

	public Hashtable getEnvironment() throws NamingException {
		return impl.getEnvironment();
	}

	/**
	 * Confirms that the name resolves: the lookup throws when it does not, and a returned
	 * subcontext is closed at once so the check leaves no context open.
	 */
	protected void exists_internal(Name name) throws NamingException {
		Object object = lookup_internal(name);
		try {
			((Context) object).close();
		} catch (ClassCastException e) {
			// NOT A SUBCONTEXT
		}
	}

	protected Object lookup_internal(Name name) throws NamingException {
		Name ename = decodeName(name);
		return getObjectInstance(impl.lookup(ename), name, null);
	}

	protected Object lookupLink_internal(Name name) throws NamingException {
		Name ename = decodeName(name);
		return getObjectInstance(impl.lookupLink(ename), name, null);
	}

	protected NamingEnumeration list_internal(Name name, boolean bindings)
			throws NamingException {
		// The undecoded name is kept for the enumeration, so each entry is scoped in the caller's
		// namespace and not the backend's.
		final Name enumerationName = name;
		name = decodeName(name);
		if (bindings) {
			return new ListBindingsWrapper(impl.listBindings(name),
					enumerationName);
		} else {
			return new ListWrapper(impl.list(name), enumerationName);
		}
	}

	/**
	 * Turns each backend NameClassPair into the caller's form as it is fetched; prefix is the
	 * caller-side name that was listed.
	 */
	public class ListWrapper extends NamingEnumerationWrapper {
		public ListWrapper(NamingEnumeration list, Name name)
				throws NamingException {
			super(list);
			prefix = name;
		}

		protected Object fetchNext() throws NamingException {
			Object next = super.fetchNext();
			if (null == next)
				return null;
			return getObjectInstance((NameClassPair) next, prefix);
		}

		protected Name prefix;
	}

	/**
	 * Same as ListWrapper, but for Binding elements, whose bound objects are also rewrapped.
	 */
	public class ListBindingsWrapper extends NamingEnumerationWrapper {
		public ListBindingsWrapper(NamingEnumeration list, Name name)
				throws NamingException {
			super(list);
			prefix = name;
		}

		protected Object fetchNext() throws NamingException {
			Object next = super.fetchNext();
			if (null == next)
				return null;
			return getObjectInstance((Binding) next, prefix);
		}

		protected Name prefix;
	}

	/**
	 * The name and attributes are decoded, but obj reaches the backend unchanged.
	 */
	protected void bind_internal(Name name, Object obj, Attributes attrs,
			boolean rebind) throws NamingException {
		name = decodeName(name);
		Attributes encoded = decodeAttributes(attrs);
		if (rebind) {
			impl.rebind(name, obj, encoded);
		} else {
			impl.bind(name, obj, encoded);
		}
	}

	protected void unbind_internal(Name name) throws NamingException {
		impl.unbind(decodeName(name));
	}

	protected void rename_internal(Name oldName, Name newName)
			throws NamingException {
		impl.rename(decodeName(oldName), decodeName(newName));
	}

	protected DirContext createSubcontext_internal(Name name, Attributes attrs)
			throws NamingException {
		Name ename = decodeName(name);
		Attributes eattrs = decodeAttributes(attrs);
		// The new backend subcontext is wrapped under the caller's name, and the caller's
		// undecoded attrs are passed along with it.
		return (DirContext) getObjectInstance(impl.createSubcontext(ename,
				eattrs), name, attrs);
	}

	protected void destroySubcontext_internal(Name name) throws NamingException {
		name = decodeName(name);
		impl.destroySubcontext(name);
	}

	protected Attributes getAttributes_internal(Name name, String[] attrIds)
			throws NamingException {
		// Ids are decoded for the request and the returned attributes are encoded back, so callers
		// only see caller-side ids.
		String[] eattrIds = decodeAttributeIds(attrIds);
		name = decodeName(name);
		return encodeAttributes(impl.getAttributes(name, eattrIds));
	}

	protected void modifyAttributes_internal(Name name, ModificationItem[] mods)
			throws NamingException {
		// Every item is checked and translated before the backend is touched, so one bad item
		// aborts the whole call with no partial change. For example, a read-write item followed by
		// a read-only one throws AttributeModificationException, and impl.modifyAttributes is
		// never reached.
		ArrayList encoded_ = new ArrayList(mods.length);
		for (int i = 0; i < mods.length; i++) {
			Attribute attr = mods[i].getAttribute();
			String id = attr.getID();
			String type = getAttributeType(id);
			if (ATTR_TYPE_NOT_SUPPORTED == type) {
				throw new InvalidAttributeIdentifierException(id);
			} else if (ATTR_TYPE_DN == type || ATTR_TYPE_READ_ONLY == type) {
				throw new AttributeModificationException(id);
			} else if (ATTR_TYPE_READ_WRITE == type) {
				Attributes raw = new BasicAttributes();
				raw.put(attr);
				// Each attribute is decoded on its own; an empty result means it has no backend
				// counterpart and is rejected.
				Attributes eattrs = decodeAttributes(raw);
				if (null == eattrs || 0 == eattrs.size()) {
					throw new InvalidAttributeIdentifierException(attr.getID());
				}
				int op = mods[i].getModificationOp();
				NamingEnumeration ei = eattrs.getAll();
				try {
					// Only the first attribute that the decoding yields is kept, paired with the
					// item's original operation.
					attr = (Attribute) ei.next();
					encoded_.add(new ModificationItem(op, attr));
				} finally {
					ei.close();
				}
			} else
				throw new InternalError(type);
		}
		ModificationItem[] encoded = (ModificationItem[]) encoded_
				.toArray(new ModificationItem[encoded_.size()]);
		impl.modifyAttributes(decodeName(name), encoded);
	}

	protected void modifyAttributes_internal(Name name, int op,
			Attributes raw_attrs) throws NamingException {
		// Validation only: a read-write id passes, and every other type throws before anything is
		// decoded.
		NamingEnumeration ei = raw_attrs.getIDs();
		try {
			while (ei.hasMore()) {
				String id = (String) ei.next();
				String type = getAttributeType(id);
				if (ATTR_TYPE_NOT_SUPPORTED == type) {
					throw new InvalidAttributeIdentifierException(id);
				} else if (ATTR_TYPE_DN == type || ATTR_TYPE_READ_ONLY == type) {
					throw new AttributeModificationException(id);
				} else if (ATTR_TYPE_READ_WRITE == type) {
				} else
					throw new InternalError(type);
			}
		} finally {
			ei.close();
		}
		// When no attribute survives decoding, or raw_attrs was empty, nothing is written, but
		// exists_internal still raises for a name that does not resolve.
		Attributes eattrs = decodeAttributes(raw_attrs);
		if (null == eattrs || 0 == eattrs.size()) {
			exists_internal(name);
		} else {
			impl.modifyAttributes(decodeName(name), op, eattrs);
		}
	}

	protected NamingEnumeration search_internal(Name name, Attributes attrs,
			SearchControls sc) throws NamingException {
		Attributes filterAttrs;
		if (null == attrs) {
			filterAttrs = null;
		} else {
			// The filter is cloned so that removing constraints below never alters the caller's
			// attrs.
			filterAttrs = (Attributes) attrs.clone();
			if (attrs.size() > 0) {
				NamingEnumeration ei = attrs.getAll();
				try {
					while (ei.hasMore()) {
						Attribute attr = (Attribute) ei.next();
						String id = attr.getID();
						String type = getAttributeType(id);
						// vc is the number of values the request gives for this attribute.
						int vc = attr.size();
						if (type == ATTR_TYPE_NOT_SUPPORTED) {
							if (vc > 0) {
								/*
								 * At least one value was requested, but we can
								 * never match this, so we don't need to hit the
								 * backend.
								 */
								exists_internal(name);
								return new EmptyNamingEnumeration();
							} else {
								/* Allow requests for NULL attributes. */
								filterAttrs.remove(id);
							}
						} else if (type == ATTR_TYPE_DN) {
							// A DN-type attribute is accepted only in trivial forms: no values
							// yields an empty result after the existence check, a lone "*" is
							// dropped, and anything else is refused.
							if (0 == vc) {
								/* Pointless constraint. */
								exists_internal(name);
								return new EmptyNamingEnumeration();
							} else if (1 == vc && "*".equals(attr.get())) {
								/*
								 * Benign constraint, just eliminate it from the
								 * request.
								 */
								filterAttrs.remove(id);
							} else {
								throw new OperationNotSupportedException(
										"search: " + type);
							}
						} else if (type == ATTR_TYPE_READ_WRITE) {
							/* Nothing to be done for an arbitrary RW attribute. */
						} else if (type == ATTR_TYPE_READ_ONLY) {
						} else {
							throw new InternalError(type);
						}
					}
				} finally {
					ei.close();
				}
				// Decoding happens once, after all removals; an empty attrs skips it and is passed
				// on as its clone.
				filterAttrs = decodeAttributes(filterAttrs);
			}
		}
		Name ename = decodeName(name);
		// sc must be non-null; its controls are copied with the returning ids decoded, which
		// leaves the caller's object unchanged.
		SearchControls esc = new SearchControls(sc.getSearchScope(),
				sc.getCountLimit(), sc.getTimeLimit(),
				decodeAttributeIds(sc.getReturningAttributes()), sc
						.getReturningObjFlag(), sc.getDerefLinkFlag());
		// Results are scoped under the undecoded name.
		return new SearchWrapper(impl.search(ename, filterAttrs, esc), name);
	}

	protected DirContext getSchema_internal(Name name) throws NamingException {
		return impl.getSchema(decodeName(name));
	}

	protected class SearchWrapper extends NamingEnumerationWrapper {
		public SearchWrapper(NamingEnumeration enum_, Name name)
				throws NamingException {
			super(enum_);
			prefix = name;
		}

		protected Object fetchNext() throws NamingException {
			Object next = super.fetchNext();
			if (null == next)
				return null;
			return getObjectInstance((SearchResult) next, prefix);
		}

		protected Name prefix;
	}

	/**
	 * The type tags are compared by identity everywhere, so getAttributeType must return these
	 * fields or the same interned strings.
	 */
	protected final String ATTR_TYPE_NOT_SUPPORTED = "N/A".intern();

	protected final String ATTR_TYPE_DN = "DN".intern();

	protected final String ATTR_TYPE_READ_WRITE = "RW".intern();

	protected final String ATTR_TYPE_READ_ONLY = "RO".intern();

	/**
	 * The backend context that every operation is forwarded to; close() closes it.
	 */
	protected DirContext2 impl;
}
