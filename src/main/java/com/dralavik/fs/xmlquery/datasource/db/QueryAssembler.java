package com.dralavik.fs.xmlquery.datasource.db;

import com.dralavik.fs.xmlquery.ITableResolver;
import com.dralavik.fs.xmlquery.util.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * This class will assist in building the query String that will be used to query the database.
 * The client of this class must pass in a named HashMap.
 * a) the keys from the HashMap should match the parameter names as specified in the Query definition XML document
 * b) the keys will be used to extract the entries from the HashMap which will be used to complete the query.
 */
public class QueryAssembler implements IQueryAssembler {


	private Map inputParms 					= null;
	private QueryTagSet queryTagSet  		= null;

	private ArrayList paramList     		= null;

	/**
	 * Original 1-based positions of table '?'s already replaced, used to re-map the positions of
	 * later table tags.
	 */
	private ArrayList replacedTagPositions	= new ArrayList();

	private StringBuffer sqlBuffer 			= null;

	private final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.xmlquery.debug");

	private ITableResolver tableResolver 	= null;


	/**
	 * Constructs the object, and if possible populates all params, and tables.
	 * This method will call the table resolver interface to ask for the real world mapping
	 * of the defined table names to the actual table names that are to be use for this query.
	 */
	public QueryAssembler(ITableResolver tableResolver,
						  QueryTagSet aQueryTagSet,
						  Map inputParms  ) throws QueryAssemblerException {

		if(aQueryTagSet==null)
			throw new IllegalArgumentException("QueryTagSet is null");
		if(inputParms==null)
			throw new IllegalArgumentException("Input parm hashmap is null");

		// Go ahead and make the assignments
		this.queryTagSet 	= aQueryTagSet;
		this.inputParms  	= inputParms;
		this.tableResolver  = tableResolver;

		// Any failure while building the SQL or binding values surfaces as QueryAssemblerException
		// carrying only the message. Null arguments were already rejected with
		// IllegalArgumentException.
		try {
			populateParms();
		}catch(Exception e) {
			print(e);
			throw new QueryAssemblerException(e.getMessage());
		}
	}

	/**
	 * Constructs the object, and if possible populates all params, and tables.
	 * Every table in this query will resolve to the name specified by the query definition XML doc.
	 */
	public QueryAssembler(QueryTagSet aQueryTagSet,
						 Map inputParms) throws QueryAssemblerException {

		this(null, aQueryTagSet, inputParms);

	}


	/**
	 * This method will force the sequence of events required to populate the input parms.
	 *
	 * 1. It will create the StringBuffer that will be used to replace '?' with actual table names.
	 * 2. It will begin populating the paramList ArrayList, and get a count of the number of parameters
	 *    that are to be replaced within the query from the HashMap.
	 * 3. It will get the table tags and put the resolved table names into the buffer.
	 * 4. It will compare the number of parameters specified in the query to the number of '?'
	 *    left in the buffer.
	 */
	private void populateParms() throws Exception {

		// Must come first, because table substitution writes into this buffer.
		createSQLBuffer();
		paramList = new ArrayList(10);

		int paramCount = 0;

		Parameter[] p = queryTagSet.getParameters();

		for(int i=0; i<p.length; i++) {

			// get each parameter, and set it's user value.
			Parameter tmp = p[i];

			if(tmp!=null) {

				// Lookup is by exact, case-sensitive name. Map entries with no matching parameter
				// tag are ignored.
				Object obj = inputParms.get(tmp.getName());

				if(obj==null)
					throw new NullPointerException("The parameter name, "+tmp.getName()+" (from the Query Definition XML doc), " +
							"has" +
							" a null value. Please verify the parameter names passed" +
							" in via the" +
							" Map match the parameter names in the Query Definition XML doc." +
							" Note: Parameter names are case sensitive.");

				// The value is stored on the same Parameter object the QueryTagSet holds, so the
				// tag set now carries this call's values.
				tmp.setUserValue(obj);

				paramList.add(tmp);
				paramCount++;
			}
		}

		Table []  tableTags   = queryTagSet.getTableTags();
		Table  	  tabTag 	  = null;
		String 	  tblName       = null;

		for(int i=0; i<tableTags.length; i++) {

			tabTag = tableTags[i];
			if(tabTag!=null) {
				// first we need to get the real table name
				if(tableResolver!=null)
					tblName = tableResolver.resolveTableName(tabTag.getName(), tabTag.getViewName(), tabTag.getType());
				else
					tblName = tabTag.getName();
				// With no resolver, the definition's name is used as written. A null name from the
				// resolver leaves this '?' in place, where it then counts as a bind variable.
				addTableNameToSqlBuffer(tabTag, tblName);
			}
		}

		dumpInputParameters();
		dumpSqlString();

		// Now compare the count of '?' left in the buffer to the parameter count.
		int numTablesFromBuff = StringHelper.countChar(sqlBuffer.toString(),'?');
		// Only table '?'s have been replaced, so every '?' left is a bind variable. Fewer '?'s
		// than parameters does not throw; every parameter is still bound by its position.
		compareSqlParmsToInputParms(numTablesFromBuff, paramCount);

	}


	/**
	* FOR DEBUG PURPOSES
	 * This method is only called if & only if we are in debug mode.
	 */
	private void dumpInputParameters() {

		if(!DEBUG)
			return;

		// dump our parameters
		print("***** Query Input Parameters *****");
		Iterator i = paramList.iterator();
		while(i.hasNext()) {
			print(((Parameter)(i.next())).toString());
		}
		print("***** Query Input Parameters *****");

	}

	/**
	 * for DEBUG
	 * Only called in debug mode.
	 */
	private void dumpSqlString() {

		if(!DEBUG)
			return;

		print("***** SQL String *****");
		print("SQL " + getQueryString());
		print("***** SQL String *****");


	}


	/**
	 * This method will compare the number of '?' left in the SQL
	 * against the numberOfParameters param. If there are more '?' than parameters,
	 * an exception will be thrown.
	 */
	private void compareSqlParmsToInputParms(int numOfTablesFromTags, int numberofParameters) throws Exception {

		// if there are more bind variables in the SQL ( represented by '?'s ) than actual
		// parameters to fill them, then there are not enough params.
		if(numOfTablesFromTags>numberofParameters) {
			throw new Exception("There are input parameters missing");
		}


	}


	/**
	 * This method will create sqlBuffer and populate it with the sql string from the query definition document.
	 */
	private void createSQLBuffer() throws Exception {

		String str = queryTagSet.getSQLStmt();
		if(str==null) {
			print("SQL statement in query - "+ queryTagSet.getQueryName() + " is null");
			throw new NullPointerException("SQL statement in query - "+ queryTagSet.getQueryName() + " is null");
		}

		// This is only the initial capacity; the buffer grows if table names need more room.
		int capacity = str.length() + 200; // add in extra space for our tables to be added.
		sqlBuffer 	 = new StringBuffer(capacity);
		sqlBuffer.append(str);

	}


	private void addTableNameToSqlBuffer(Table tabTag, String tableName) throws Exception {


		if(tableName==null) {
			print("getQueryString : user Value is null ... skipping");
			return;
		}
		int tagPosition = tabTag.getPosition();
		// positions refer to the original SQL; skip over '?'s already replaced before this one.
		int adjustedPosition = tagPosition;
		// Example: "select * from ? t where t.a = ? and t.b in (select x from ?)". Replacing table
		// position 1 first removes one '?', so table position 3 becomes the 2nd remaining '?' (3 -
		// 1 = 2). This lets table tags appear in any order.
		for(Iterator it = replacedTagPositions.iterator(); it.hasNext();) {
			if(((Integer) it.next()).intValue() < tagPosition)
				adjustedPosition--;
		}
		int sqlPosition = getParameterCharPosition(sqlBuffer.toString(), adjustedPosition);

		// no '?' found at this position.
		if(sqlPosition==-1)
			return;

		// replace the bind variable with the table name.
		sqlBuffer.replace(sqlPosition, sqlPosition+1, tableName);
		// The original position is recorded, not the adjusted one, because later tags also give
		// original positions.
		replacedTagPositions.add(new Integer(tagPosition));

	}



	/**
	 * This method will get the position in the query string associated with the queryParamPos.
	 *
	 * @param sqlStr String
	 * @param queryParamPos int
	 * @return int
	 */
	private int getParameterCharPosition(String sqlStr, int queryParamPos) {

		if(sqlStr==null)
			return -1;
		if(queryParamPos <1)
			return -1;

		// Returns the index of the queryParamPos-th '?' (1-based), or -1 when there are fewer. For
		// example, "a = ? and b = ?" with 2 gives 14.
		int startIndex       = 0;
		int countOfParms     = 1;

		while(((startIndex = sqlStr.indexOf("?", startIndex)) > 0 ) && (startIndex>=0)) {

			if(countOfParms==queryParamPos)
				break;

			startIndex++;
			countOfParms++;

		}

		if(startIndex==0)
			return -1;

		return startIndex;

	}



	/**
	 * This method will build the query string based off of the
	 * contents of the template parsed into memory.
	 */
	public String getQueryString() {
		// Table names are already substituted, and the remaining '?'s are the bind variables.
		return sqlBuffer.toString();
	}



	private void print(String p) {

		if(DEBUG) {
			System.out.println(this.getClass().getName()+" " + p);
		}

	}

	private void print(Throwable t) {

		if(DEBUG) {
			t.printStackTrace();
		}

	}

	public Parameter[] getAllParameters() {

		// paramList is set during construction, so a constructed assembler never returns null
		// here. Each call returns a new array.
		if(paramList==null)
			return null;

		return (Parameter[]) paramList.toArray(new Parameter[0]);

	}

}
