/*
 * Holds a fixed static table of the account attributes this package knows, built once when the
 * class loads. Each attribute has a definition with read, write, case-sensitivity and hidden
 * flags, stored under its own name. Several are also stored under a lower-case key with a
 * case-insensitive copy. The static lookups answer whether a name is known or writable, and
 * getSchema returns the names callers may see.
 */
package com.dralavik.jndi.aai;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AAISchema {

	/**
	 * Per-attribute flags. The constructor's fourth argument is case-sensitivity and its fifth is
	 * hidden.
	 */
	static class AAIAttributeDef{
		
		AAIAttributeDef(String name,
											boolean readOperation,
											boolean writeOperation,
											boolean cs,
											boolean hidden){
										
			this.name = name;
			
			this.readable = readOperation;
			this.writable = writeOperation;
			this.hidden = hidden;
			this.caseSensitive = cs;
		}
	
		String getName(){
			return name;
		}
		
		boolean isReadable(){
			return readable;
		}
		
		boolean isHidden(){
			return hidden;
		}
		
		boolean isWritable(){
			return writable;
		}
		
		boolean isCaseSensitive(){
			return caseSensitive;
		}
		
		/**
		 * Copies the flags under a lower-case name and marks the copy case-insensitive, which
		 * keeps it out of ATTRIBUTES.
		 */
		AAIAttributeDef cloneWithLowerCase(){
			AAIAttributeDef newDef = new AAIAttributeDef(name.toLowerCase(),
																							readable,
																							writable,
																							false,
																							hidden);
			return newDef;
		}
		
		String name;
		boolean readable;
		boolean caseSensitive;
		boolean writable;
		boolean hidden;
	}
	
	public static Hashtable AAI_ATTRS = new Hashtable();
	/**
	 * Maps each attribute name to its lower-case form.
	 */
	public static Hashtable AAI_FIELDS = new Hashtable();

  public static String[] ATTRIBUTES = null;

	/**
	 * Scratch variable reused while the static block builds definitions.
	 */
	static AAIAttributeDef def = null;
	
	static{

		AAI_FIELDS.put("accountContext", "accountContext".toLowerCase());
		AAI_FIELDS.put("accountNumber",  "accountNumber".toLowerCase());
		AAI_FIELDS.put("costCenter",     "costCenter".toLowerCase());
		AAI_FIELDS.put("assigned_ctx",   "assigned_ctx".toLowerCase());
		AAI_FIELDS.put("registered_ctx", "registered_ctx".toLowerCase());
		AAI_FIELDS.put("status",         "status".toLowerCase());
		AAI_FIELDS.put("DDN",            "DDN".toLowerCase());
		AAI_FIELDS.put("docId",          "docId".toLowerCase());
	  
		
		def = new AAIAttributeDef("accountContext", true,  true,  true,   true);
		AAI_ATTRS.put("accountContext", def);
		AAI_ATTRS.put("accountContext".toLowerCase(), def.cloneWithLowerCase());
		
		def = new AAIAttributeDef("accountNumber".toLowerCase(),    true,  true,  true,   true);
		AAI_ATTRS.put("accountNumber", def);
		AAI_ATTRS.put("accountNumber".toLowerCase(),  def.cloneWithLowerCase());

		
		def = new AAIAttributeDef("costCenter",             true,  true,  true,   false);
		AAI_ATTRS.put("costCenter", def);
		AAI_ATTRS.put("costCenter".toLowerCase(), def.cloneWithLowerCase());

		// Names that are already lower case get a single entry.
		def = new AAIAttributeDef("assigned_ctx",           true,  true,  true,   false);
		AAI_ATTRS.put("assigned_ctx", def);

		def = new AAIAttributeDef("registered_ctx",         true,  true,  true,   false);
		AAI_ATTRS.put("registered_ctx", def);

		def = new AAIAttributeDef("status",                 true,  true,  true,   false);
		AAI_ATTRS.put("status", def);

		def = new AAIAttributeDef("DDN",                    true,  false, true,   true);
		AAI_ATTRS.put("DDN",def);
		AAI_ATTRS.put("DDN".toLowerCase(),def.cloneWithLowerCase());

		def = new AAIAttributeDef("docId",                  true, false,  true,   true);
		AAI_ATTRS.put("docId", def);
		AAI_ATTRS.put("docId".toLowerCase(), def.cloneWithLowerCase());

		// Keeps names that are neither hidden nor case-insensitive copies, which leaves
		// costCenter, assigned_ctx, registered_ctx and status. Their order follows Hashtable
		// enumeration, which is not defined.
		Enumeration defs = AAI_ATTRS.elements();
		ArrayList attlist = new ArrayList();
		AAIAttributeDef aAtt;
		while (defs.hasMoreElements()) {
			aAtt = (AAIAttributeDef)defs.nextElement();
			if (!aAtt.isHidden() && (aAtt.isCaseSensitive())){				
				attlist.add(aAtt.getName());
			}
		}
		ATTRIBUTES = (String[])attlist.toArray(new String[0]);
				
	}
	
	/**
	 * Matches exact keys only, so "costcenter" is valid through its copy but "COSTCENTER" is not.
	 */
	public static boolean isValidAttribute(String attrName){
		AAIAttributeDef attrDef = (AAIAttributeDef)AAI_ATTRS.get(attrName);
		if (attrDef == null) {
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * An unknown name is neither read-only nor writable. Only DDN and docId, under either key, are
	 * read-only.
	 */
	public static boolean isReadOnly(String attrName){
	  AAIAttributeDef attrDef = (AAIAttributeDef)AAI_ATTRS.get(attrName);
		if (attrDef == null) {
			return false;
		}else{
			return !attrDef.isWritable();
		}
	}

	public static boolean isWritable(String attrName){
	  AAIAttributeDef attrDef = (AAIAttributeDef)AAI_ATTRS.get(attrName);
		if (attrDef == null) {
			return false;
		}else{
			return attrDef.isWritable();
		}
	}
	
	/**
	 * Returns the same shared array on every call.
	 */
	public static String[] getSchema(){
		return ATTRIBUTES;
	}
}
