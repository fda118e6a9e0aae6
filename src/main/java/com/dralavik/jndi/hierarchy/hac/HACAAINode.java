/*
 * Account level of the hierarchy. It maps a single name component account=<value> to the
 * underlying accountNumber and accountContext values. The value is split on "|" right to left, so
 * "123|ctx" gives number 123 and context ctx. parseComponents cuts a name after the account
 * component or before a uid= component. When resolution stops at a uid= component,
 * getContinuationDirContext builds a user-level node over a user context that is created lazily
 * and shared through lookup(""). Attribute ids are limited to a fixed set, and close releases this
 * node's share of the user context before closing the base.
 */
package com.dralavik.jndi.hierarchy.hac;

import com.dralavik.jndi.DirContext2;
import com.dralavik.jndi.EmptyNamingEnumeration;
import com.dralavik.jndi.SQLStrings;
import com.dralavik.jndi.aai.AAIFactory;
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
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.SearchControls;

class HACAAINode extends HACxAINode {

  /**
   * Share of the user-level context, or null until the first continuation. Each node holds its own
   * share, which it releases in close.
   */
  private DirContext2 uai;

  HACAAINode(Hashtable env, Name name) throws NamingException {
    // Creates the account context from env with a holder count of 1 and passes it to the
    // constructor below.
    this(name, new RefCountedDirContext((DirContext2) (new AAIFactory()).getInitialContext(env)));
  }

  HACAAINode(Name name, DirContext2 ctx) throws NamingException {
    // The environment is taken from the given context rather than passed in separately.
    super(ctx.getEnvironment(), name, ctx, true);
  }

  HACAAINode(HACAAINode node) throws NamingException {
    super(node);
    // A copy takes its own share, so closing either node leaves the other's share open. If the
    // source has not created one yet, the copy stays null and creates its own on first use.
    uai = node.uai == null ? null : (DirContext2) node.uai.lookup("");
  }

  HACAAINode(HACAAINode node, Name name, DirContext2 ctx) throws NamingException {
    super(node, name, ctx);
    uai = node.uai == null ? null : (DirContext2) node.uai.lookup("");
  }

  protected Context newInstance() throws NamingException {
    return new HACAAINode(this);
  }

  protected Context newInstance(Name name, DirContext2 ctx) throws NamingException {
    return new HACAAINode(this, name, ctx);
  }

  protected Name[] parseComponents(Name name) throws NamingException {
    // Stops after the first account= component, which stays in the prefix, or at the first uid=
    // component, which starts the suffix. For example, [o=x, account=1, uid=u] gives [o=x,
    // account=1] and [uid=u]. [o=x, uid=u] gives [o=x] and [uid=u]. A name with neither gives the
    // whole name and an empty suffix.
    int i = 0;
    for (; i < name.size(); i++) {
      String component = name.get(i);
      if (component.startsWith("account=")) {
        i++;
        break;
      } else if (component.startsWith("uid=")) {
        break;
      } 
    }
    return new Name[]{
      name.getPrefix(i),
      name.getSuffix(i)
    };
  }

  protected DirContext getContinuationDirContext(CannotProceedException e)
    throws NamingException {
    debug("getContinuationContext", e);
    Name name = e.getResolvedName();
    Name rest = e.getRemainingName();
    // Only a remainder that begins with uid= can move to the user level. Any other non-empty
    // remainder rethrows the original exception with a refreshed stack trace. A null or empty
    // remainder is let through.
    if (rest != null && !rest.isEmpty() && !rest.get(0).startsWith("uid=")) {
      e.fillInStackTrace();
      throw e;
    }
    // Created on first need with this node's environment. Later continuations reuse it.
    if (uai == null) {
      DirContext2 ctx0 =
        (DirContext2) (new UAIFactory()).getInitialContext(environment);
      uai = new RefCountedDirContext(ctx0);
    }
    // Each returned node gets a fresh share, so the count rises by one per continuation while this
    // node keeps its own.
    return new HACUAINode(name, (DirContext2) uai.lookup(""));
  }

  protected Name decodeName(Name name) throws NamingException {
    Name newName = HNameParser.parseName("");
    String first = HNameParser.lastSuffix(name);
    // A last component that is not an account one decodes to an empty name.
    if (!first.startsWith("account=")) {
      return newName;
    }
    String account = (String) HNameParser.parseAttribute(first).get();
    Name tmp = new CompoundName(account, ACCOUNT_SYNTAX);
    int len = tmp.size();
    // A value with no "|" is the number alone. Otherwise the rightmost components form the context
    // and the leftmost part is the number. For example, "123|ctx" gives [accountContext=ctx,
    // accountNumber=123].
    if (len <= 1) {
      newName.add("accountNumber=" + account);
    } else {
      newName.add("accountContext=" + tmp.getPrefix(len - 1));
      newName.add("accountNumber=" + tmp.getSuffix(len - 1));
    }
    return newName;
  }

  protected Attributes decodeAttributes(Name name) throws NamingException {
    int len = name.size();
    if (len == 0)
      return super.decodeAttributes(name);
    // A trailing account component is dropped, and the base works on the rest of the name.
    if (name.get(len - 1).startsWith("account=")) {
      return super.decodeAttributes(name.getPrefix(len - 1));
    }
    return super.decodeAttributes(name);
  }

  protected String encodeName(String name) throws NamingException {
    if (name.length() == 0) {
      return name;
    }
    // The reverse of decodeName. Number 123 and context ctx give "account=123|ctx". A missing
    // number or context leaves that part out, so neither gives just "account=".
    StringBuffer buf = new StringBuffer();
    buf.append("account").append("=");
    Attributes attrs = HNameParser.parseNameAsAttributes(name);
    String value = get(attrs, "accountNumber", null);
    if (value != null) {
      buf.append(value);
    }
    value = get(attrs, "accountContext", null);
    if (value != null) {
      buf.append("|").append(value);
    }
    return buf.toString();
  }

  /**
   * Only costCenter is writable; the account name is a DN attribute and the
   * other supported attributes are read-only.
   */
  protected String getAttributeType(String attrID) {
    if ("account".equals(attrID)) {
      return ATTR_TYPE_DN;
    } else if ("costCenter".equals(attrID)) {
      return ATTR_TYPE_READ_WRITE;
    } else if ("ddn".equals(attrID) ||
      "accountContext".equals(attrID) ||
      "accountNumber".equals(attrID)) {
      return ATTR_TYPE_READ_ONLY;
    } else if ("docId".equals(attrID)) {
      return ATTR_TYPE_READ_ONLY;
    } else if ("registered_ctx".equals(attrID) || "assigned_ctx".equals(attrID)) {
      return ATTR_TYPE_READ_ONLY;
    }
    // Any other id, including uid, is reported as unsupported.
    return ATTR_TYPE_NOT_SUPPORTED;
  }

  protected String[] decodeAttributeIds(String ids[]) throws NamingException {
    // With no ids requested, six defaults are returned, which leaves out docId.
    if (ids == null) {
      return new String[]{
        "ddn",
        "accountContext",
        "accountNumber",
        "costCenter",
        "registered_ctx",
        "assigned_ctx"
      };
    } else {
      // The two context ids are always requested first, then any known ids the caller asked for,
      // in the caller's order. Unknown ids are dropped without error. For example,
      // ["costCenter","foo"] gives [registered_ctx, assigned_ctx, costCenter].
      ArrayList attributes = new ArrayList();
      attributes.add("registered_ctx");
      attributes.add("assigned_ctx");
      for (int i = 0; i < ids.length; i++) {
        String id = ids[i];
        if ("ddn".equals(id) ||
          "accountContext".equals(id) ||
          "accountNumber".equals(id) ||
          "costCenter".equals(id) ||
          "docId".equals(id)) {
          attributes.add(id);
        }
      }
      return (String[]) attributes.toArray(new String[attributes.size()]);
    }
  }

  protected Attributes decodeAttributes(Attributes attrs) throws NamingException {
    // Only checks the ids and returns the same set untouched. The first id outside the seven known
    // ones throws, and the enumeration is closed on either path.
    NamingEnumeration ids = attrs.getIDs();
    try {
      while (ids.hasMore()) {
        String id = (String) ids.next();
        if ("ddn".equals(id) ||
          "accountContext".equals(id) ||
          "accountNumber".equals(id) ||
          "costCenter".equals(id) ||
          "docId".equals(id) ||
          "registered_ctx".equals(id) ||
          "assigned_ctx".equals(id)) {
          continue;
        }
        throw new InvalidAttributeIdentifierException(id);
      }
    } finally {
      ids.close();
    }
    return attrs;
  }

  protected Attributes encodeAttributes(Attributes attrs) throws NamingException {
    // Works on a clone, so the caller's set keeps the two context ids that are removed before
    // writing.
    attrs = (Attributes) attrs.clone();
    attrs.remove("registered_ctx");
    attrs.remove("assigned_ctx");
    return attrs;
  }

  public void close() throws NamingException {
    // The finally block clears the share and closes the base even if releasing the share throws,
    // and a second close does not release it again.
    try {
      if (uai != null) {
        uai.close();
      }
    } finally {
      uai = null;
      super.close();
    }
  }

  protected DirContext createSubcontext_internal(Name name, Attributes attributes) throws NamingException {
    // Before creating, this searches for any entry whose accountContext equals the value of the
    // new name's last component. The account number is a wildcard, the count limit is 1, the scope
    // is subtree and no attributes are returned. One hit is enough to reject the name.
    Attributes params = new BasicAttributes();
    params.put("accountContext", HNameParser.parseAttribute(HNameParser.lastSuffix(name)).get());
    params.put("accountNumber", "*");
    SearchControls cons =
      new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 0, new String[0], false, true);
    NamingEnumeration search = impl.search("", params, cons);
    try {
      if (search.hasMore()) {
        throw new InvalidNameException(name.toString());
      }
    } finally {
      search.close();
    }
    return super.createSubcontext_internal(name, attributes);
  }

  protected NamingEnumeration search_internal(Name base, Attributes matchingAttributes, SearchControls cons)
    throws NamingException {
    // Only an account matching attribute needs translating. Without one the search is passed on
    // unchanged.
    if (matchingAttributes == null) {
      return super.search_internal(base, matchingAttributes, cons);
    }
    Attribute attr = matchingAttributes.get("account");
    if (attr == null) {
      return super.search_internal(base, matchingAttributes, cons);
    }
    int size = attr.size();
    // An account attribute with no value, or a null value, matches nothing. The base is still
    // checked through exists_internal, then an empty result is returned.
    if (size == 0) {
      exists_internal(base);
      return new EmptyNamingEnumeration();
    } else if (size > 1) {
      throw new OperationNotSupportedException("search: " + attr);
    }
    String account = (String) attr.get();
    if (account == null) {
      exists_internal(base);
      return new EmptyNamingEnumeration();
    }
    // Cloned so that removing account does not change the caller's set.
    matchingAttributes = (Attributes) matchingAttributes.clone();
    matchingAttributes.remove("account");
    // A bare "*" just drops the account filter. A value that SQLStrings reports as containing
    // other '*' wildcards is refused. Anything else is split as in decodeName.
    if (!"*".equals(account)) {
      if (SQLStrings.wildcard(account, '*')) {
        throw new OperationNotSupportedException("search: " + account);
      }
      Name tmp = new CompoundName(account, ACCOUNT_SYNTAX);
      int len = tmp.size();
      if (len <= 1) {
        matchingAttributes.put("accountNumber", account);
      } else {
        matchingAttributes.put("accountContext", tmp.getPrefix(len - 1));
        matchingAttributes.put("accountNumber", tmp.getSuffix(len - 1));
      }
    }
    return super.search_internal(base, matchingAttributes, cons);
  }

  /**
   * With "|" as the separator read right to left, component 0 of "123|ctx" is ctx and the last
   * component is 123.
   */
  private static final Properties ACCOUNT_SYNTAX = new Properties();

  static {
    ACCOUNT_SYNTAX.put("jndi.syntax.direction", "right_to_left");
    ACCOUNT_SYNTAX.put("jndi.syntax.separator", "|");
  }
}
