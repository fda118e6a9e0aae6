package com.dralavik.fs.xmlquery.datasource.db;

/**
 * This class does nothing but act as a container for each of the tables
 * that will be used to execute the query statement.
 * Again... this is only a container, and thus does not verify the existence
 * of theses tables in the database.
 */
public class Table {

	private String name         = null;
	private int    position     = -1;
	public static String TABLE_TAG_NAME = "table";
	public static String TABLE_NAME     = "name";
	public static String TABLE_POSITION = "position";
	public static String TABLE_VIEWNAME = "viewname";
	public static String TABLE_TYPE     = "type";
	
	private String userValue      = null;
	private String viewName       = null;
	private String type           = null;

		
	public Table(String name, int position, String type) {
		this(name, position, type, null);
	}
	
	/**
	 * viewName and type may be null; both are passed as given to the table resolver.
	 */
	public Table(String name, int position, String type, String viewName) {

		// positions start at 1
		if(name==null)
			throw new IllegalArgumentException("name is null");
		// Positions are 1-based and count every '?' in the original SQL, parameters included.
		if(position<1)
			throw new IllegalArgumentException("position is < 0");

		this.name = name;
		this.position = position;
		this.viewName = viewName;
		this.type     = type;

	}

	public String getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}

	public int getPosition() {
		return position;
	}

	public String getViewName() {
		return viewName;
	}

	public void setUserValue(String userValue) {
		this.userValue = userValue;
	}

	public String getUserValue() {
		return this.userValue;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(100);
		sb.append("Name = ");sb.append(getName());
		sb.append("Position = ");sb.append(String.valueOf(getPosition()));
		sb.append("Type = ");sb.append(getType());
		sb.append("View Name = ");sb.append(getViewName());
		sb.append("User value = ");sb.append(getUserValue());

		return sb.toString();
	}


}
