package com.dralavik.jndi.aai;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/**
 * It builds the SQL keyword as "search.aai" plus optional ".cc", ".idx" and ".hitlist", always in
 * that order, for example "search.aai.cc.idx.hitlist".
 */
public class AAISearchKey {

	/**
	 * Use attrs and returnAttributes to decide which table to query. docId in attrs or
	 * returnAttributes determines the usage of _idx table. costCenter in attrs or returnAttributes
	 * determines the usage of accountMap table. scope is used to skip the index and hitlist
	 * variants for a base-object search.
	 * */
	public AAISearchKey(Attributes attrs,
						 String[] returnAttributes,
						 EnvironmentAdapter envAdapter,
						 int scope) throws NamingException{

		if (attrs != null) {
			// A copy is used, so removing the name attributes leaves the caller's set untouched.
			this.attrs = (Attributes)attrs.clone();
			this.attrs.remove("ddn");
		  	this.attrs.remove("accountNumber");
			this.attrs.remove("accountContext");
		}

		this.returnAttributes = returnAttributes;
		this.envAdapter = envAdapter;
		searchScope = scope;
		// The suffix calls must stay in this order, because the keyword has to match an existing
		// query key.
		sqlKeyWord.append("search.aai");
		addCostCenter();
		addIndex();
		addHitList();
	}

	public String getKey() throws NamingException{
		return sqlKeyWord.toString();
	}

	public boolean useIndexTable(){
		return useIndexTable;
	}

	/**
	 * Requesting docId as a return attribute selects ".idx" even for an object-scope search. A
	 * docId filter or history > 0 selects it only for the other scopes. Names are matched
	 * case-sensitively.
	 */
	private void addIndex() throws NamingException{
		useIndexTable = false;

		// get specified return attributes
		if (returnAttributes != null) {
		  for (int i = 0; i < returnAttributes.length; i++) {
		    if(returnAttributes[i].equals("docId")){
					useIndexTable = true;
					sqlKeyWord.append(".idx");
					return;
			   }
		    }
		 }

     // is SCOPE_BASE?
     if (searchScope == SearchControls.OBJECT_SCOPE){
     	return;
     }

		if (attrs != null) {
			NamingEnumeration en = attrs.getIDs();
			while (en.hasMore())  {
		      String id = (String)en.next();
      	if (id.equals("docId")) {
      		useIndexTable = true;
					sqlKeyWord.append(".idx");
					return;
      	}
    	}
		}

    // envAdapter is reached here only when no docId is requested and the scope is not object
    // scope, so it must be non-null then.
    if (envAdapter.getHistory() > 0) {
    	useIndexTable = true;
			sqlKeyWord.append(".idx");
			return;
    }
  }

  /**
   * An object-scope search never gets ".hitlist".
   */
  private void addHitList(){
  	if (searchScope == SearchControls.OBJECT_SCOPE){
     	return;
    }

    if (envAdapter.searchSummary()) {
      sqlKeyWord.append(".hitlist");
      return;
    }
  }

  /**
   * Null return attributes means every attribute, which includes costCenter, so ".cc" is added.
   * Otherwise ".cc" is added only when costCenter is requested or appears among the filter
   * attributes.
   */
  private void addCostCenter() throws NamingException{
    // get specified return attributes
    if (returnAttributes == null) {
    	sqlKeyWord.append(".cc");
    	return;
    }

   for (int i = 0; i < returnAttributes.length; i++) {
   		if (returnAttributes[i].equals("costCenter")){
   			// need to go through costCenter table.
   			sqlKeyWord.append(".cc");
   			return;
   		}
   }

  if (attrs == null) {
    sqlKeyWord.append("");
    return;
  }

  NamingEnumeration en = attrs.getIDs();
  while (en.hasMore())  {
    String id = (String)en.next();
    if (id.equals("costCenter")){
			sqlKeyWord.append(".cc");
			return;
    }
  }
  }

  private StringBuffer sqlKeyWord = new StringBuffer(30);
  private boolean useIndexTable;
  private Attributes attrs = null;
  private String[] returnAttributes;
  private EnvironmentAdapter envAdapter;
	private int searchScope = -1;
}
