/*
 * Holds one bind parameter read from a query definition: its name, the expected type written as a
 * fully qualified class name, its 1-based position among the SQL '?' markers, and the caller's
 * value. A value is accepted only when its runtime class name exactly matches the declared type,
 * so a definition of "java.lang.Integer" rejects a Long or a subclass.
 */
package com.dralavik.fs.xmlquery.datasource.db;

public class Parameter {

	protected String name  			= null;
	protected String type		  	= null;
	protected Object userValue      = null;
	protected int    position       = -1;

	public static final String PARAM_TAGNAME = "param";
	public static final String ATTR_NAME  	 = "name";
	public static final String ATTR_TYPE     = "type";
	public static final String ATTR_VALUE    = "value";
	public static final String POSITION_VALUE = "position";


	public Parameter(String name, String type, int position) {

		// make sure our name and type are not null
		if(name==null)
			throw new IllegalArgumentException("name is null");
		if(type==null)
			throw new IllegalArgumentException("type is null");
		// Positions start at 1 because this number is passed straight to
		// PreparedStatement.setObject as the bind index.
		if(position<1)
			throw new IllegalArgumentException("The position parm must be greater than 0");

		this.name = name;
		this.type = type;
		this.position = position;
	}

	public void setUserValue(Object userValue) throws Exception {


		// make sure the object passed in is of type this.type .
		if(!validateType(userValue))
			throw new Exception("Object does not match the query definition parameter type.");

		this.userValue = userValue;

	}

	public Object getUserValue() {
		return this.userValue;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}

	private boolean validateType(Object o) throws Exception {

		String str = getType();
		// For a String, toString() gives "class java.lang.String", and substring(6) leaves
		// "java.lang.String" for the comparison; a null value throws a NullPointerException here.
		String oClass =  o.getClass().toString();
		// strip the leading "class " from the class description
		String oCompare = oClass.substring(6);

		if(oCompare.equals(str))
			return true;

		return false;

	}

	public String toString() {
		StringBuffer sb = new StringBuffer(50);
		sb.append("Name = ");sb.append(getName());
		sb.append("Type = ");sb.append(getType());
		sb.append("UserValue = ");sb.append(getUserValue());
		sb.append("Position = ");sb.append(String.valueOf(getPosition()));

		return sb.toString();
	}

}
