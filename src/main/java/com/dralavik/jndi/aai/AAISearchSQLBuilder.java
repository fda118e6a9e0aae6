/*
 * Builds one SQL statement per DDN and joins them into a UnionSQLStatement that uses the key's
 * order-by clause. An AAISearchKey, made from the matching attributes, return attributes,
 * environment and scope, names the SQL template and its alias settings, and the same key is used
 * for every DDN. Each template is resolved for its DDN and then given a where clause built from
 * three parts in order: the matching attributes, the base-DN attributes, and an optional document
 * date range, joined by AND. getSQLStmt reads only constructor state and stores the union it
 * returns in a field.
 */
package com.dralavik.jndi.aai;

import com.dralavik.jndi.aai.sql.DateValue;
import com.dralavik.jndi.aai.sql.ObjectValue;
import com.dralavik.jndi.aai.sql.SQLStatement;
import com.dralavik.jndi.aai.sql.UnionSQLStatement;
import com.dralavik.jndi.aai.sql.Value;
import com.dralavik.jndi.aai.sql.WhereClause2;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InvalidAttributeIdentifierException;
import javax.naming.directory.SearchControls;

public class AAISearchSQLBuilder {

    /**
     * Constructor for class AAISearchSQLBuilder
     *
     * @param  matchingAttributes the top level query attributes
     * @param  returnAttributes the attributes to use in the return select clause
     * @param  envAdapter the property related to the search
     * @param  ddns the ddns to search
     * @param  sqlStrings the sql statements and aliases used in the search
     * @param  con the db connection
     * @param  nameAttributes the base dn attributes
     * @param  searchScope the search scope
     */
    public AAISearchSQLBuilder(Attributes matchingAttributes, String[] returnAttributes,
            EnvironmentAdapter envAdapter, String[] ddns, AAISQLStrings sqlStrings, Connection con, Attributes nameAttributes,int searchScope) {
        this.matchingAttributes = matchingAttributes;
        this.returnAttributes = returnAttributes;
        this.envAdapter = envAdapter;
        this.ddns = ddns;
        this.sqlStrings = sqlStrings;
        this.con = con;
        this.nameAttrs = nameAttributes;
        this.searchScope=searchScope;
    }

    /**
     * Method getSQLStmt
     *
     * @return UnionSQLStatement The SQL Search Statement union
     *
     * @throws NamingException
     * @throws SQLException
     */
    public UnionSQLStatement getSQLStmt() throws NamingException, SQLException {

        AAISearchKey searchKey = new AAISearchKey(this.matchingAttributes, this
                .returnAttributes, this.envAdapter,searchScope);
        // The key string is the single lookup name for the template, alias map, default alias
        // prefix and order-by clause, so every statement in the union is built from the same
        // template entry.
        String key = searchKey.getKey();

        // build the sql statements cascading the ddns
        SQLStatement[] stmts = new SQLStatement[ddns.length];
        // One statement is built per DDN, in the order of ddns; an empty ddns array yields a union
        // of zero statements.
        for (int i = 0; i < stmts.length; i++) {
            Value value = null;
            String[] s_values = null;
            // With the index table, the template gets two substitution values: the DDN and a
            // comma-led field list. For example, index fields {"Z_DOC_DATE","Z_DOC_ID"} on Oracle
            // give ",idx.\"Z_DOC_ID\",", because Z_DOC_DATE is skipped and each name is quoted.
            if (searchKey.useIndexTable()) {
            	// Oracle is recognised from the DB entry, case-insensitively; only then are index
            	// field names double-quoted.
            	String dbName=sqlStrings.get("DB");
            	boolean isOracle=false;
            	if(dbName.equalsIgnoreCase("ORACLE"))
            		isOracle=true;
                s_values = new String[2];
                s_values[0] = ddns[i];
                s_values[1] = envAdapter.getIndexFieldsCommaSeperated(
                		con,isOracle);
            } else {
                s_values = new String[1];
                s_values[0] = ddns[i];
            }
            String sql = sqlStrings.get(key, s_values, ddns[i],con);
            // A null template fails here with a message, before any where clause is built.
            if(sql==null)
            	throw new NullPointerException("could not resolve sql");
            // The where clause takes from the same key whether the template already has a WHERE,
            // its alias map and its default alias prefix.
            WhereClause2 where = new WhereClause2(sqlStrings.hasWhere(key),
                    sqlStrings.getAliasMap(key), sqlStrings
                            .getDefaultAliasPrefix(key));

            // add the matching attributes
            if (this.matchingAttributes != null) {
                // Matching attributes pass useEquals true and base-DN attributes pass false; the
                // flag reaches Value only for plain attributes.
                addAttributesToWhere(where, true, this.matchingAttributes,
                        ddns[i]);
            }
            // add the base dn attributes
            if (this.nameAttrs != null) {
                // AND is added only when an earlier part produced conditions, so an empty or
                // absent matching set leaves no leading AND.
                if (where.hasConditions())
                    where.addAnd();
                addAttributesToWhere(where, false, this.nameAttrs, ddns[i]);
            }
            
            // restrict to the document date range unless it is an object scope search
            if (this.searchScope!=SearchControls.OBJECT_SCOPE&&this.envAdapter.hasDateRange()) {
                // getDateTo falls back to MAX_DATE when DATE_TO is unset. With only DATE_FROM set,
                // the condition is therefore BETWEEN that date and the cap, and hasDateRange is
                // false only when the start is 0 and the end is at the cap.
                long dateFrom = envAdapter.getDateFrom();
                long dateTo = envAdapter.getDateTo();
                ObjectValue[] values = new ObjectValue[2];
                values[0] = new ObjectValue(new java.sql.Date(dateFrom));
                values[1] = new ObjectValue(new java.sql.Date(dateTo));
                if (where.hasConditions())
                    where.addAnd();
                where.addBetweenCondition("z_doc_date", values);
            }

            stmts[i] = new SQLStatement(sql);
            stmts[i].setWhereClause(where);
        }

        this.union = new UnionSQLStatement(stmts);
        // The order-by applies to the whole union, not to each statement.
        this.union.setOrderBy(this.sqlStrings.getOrderBy(key));

        return this.union;
    }

    /**
     * Adds one condition group per attribute, joined by AND. An attribute id rejected by AAISchema
     * throws InvalidAttributeIdentifierException, even when earlier attributes have already
     * written their conditions into where.
     */
    private void addAttributesToWhere(WhereClause2 where, boolean useEquals,
            Attributes attrs, String ddn) throws NamingException, SQLException {

        int size = attrs.size();
        NamingEnumeration ne = attrs.getAll();
        for (int i = 0; ne.hasMore(); i++) {
            Attribute attr = (Attribute) ne.next();

            String id = attr.getID();
            if (!AAISchema.isValidAttribute(id)) {
                throw new InvalidAttributeIdentifierException(id);
            }
            // An attribute with no values becomes a single null-valued condition.
            if (attr.size() == 0)
                where.addCondition(id, new Value(null, true,true));
            if (attr.size() > 0) {
                addAttributeValues(attr, where, id, useEquals,ddn);
            }

            // add and
            if (i + 1 < size)
                where.addAnd();
        }
    }

    /**
     * ORs the values of one attribute. Several values are wrapped in parentheses, so three values
     * give "( c1 OR c2 OR c3 )", while a single value gets no parentheses.
     */
    private void addAttributeValues(Attribute attr, WhereClause2 where,
            String id, boolean useEquals,String ddn) throws NamingException, SQLException {

        NamingEnumeration ne = attr.getAll();
        for (int i = 0; ne.hasMore(); i++) {

            // left paren
            if (i == 0 && attr.size() > 1)
                where.addLeftParen();

            // or
            if (i > 0 && i < attr.size())
                where.addOr();

            // add condition
            Object val = ne.next();
            if (val == null) {
                // null value: add a null condition
                where.addCondition(id, new Value(null, true,true));
            }else {

                String strval = val.toString();

                // check the for case where value is ONLY "*"
                if (strval.length() == 1 && strval.equals("*")) {
                    where.addCondition(id, new Value(strval, true,true));
                } else {

                    Value value = null;
                    // status values are dates
                    if (id.equals("status")) {
                        // status values are parsed as dates through DateValue instead of being
                        // compared as text.
                        value = new DateValue(strval, true);
                        where.addCondition(id, value);
                    } else if (id.equals("costCenter")) {
                        // Cost centers are compared by where their last '/' falls. "A/B" has index
                        // 1 and length-1 is 2, so it matches directly. "A/B/" has index 3, equal
                        // to length-1, so it goes to the subquery. A value with no '/' has index
                        // -1 and matches directly unless it is empty, and an empty value gets the
                        // subquery with the pattern "*".
                        int index = strval.lastIndexOf('/');
                        if ((strval.length() - 1) > index) {
                            // something follows the last '/' looked at, match the value directly
                            where.addCondition(id, new Value(strval, true,true));
                        }else{
                            //check for subquery needed for matching
                            String sub_key="search.costcenter.subquery";
                            // The subquery template is resolved for the same DDN; its clause is
                            // marked as already having a WHERE and uses no alias prefix.
                            String subselect= sqlStrings.get(sub_key, ddn,con);
                            WhereClause2 sub_where = new WhereClause2(true,
                                sqlStrings.getAliasMap(sub_key),"");
                            // The trailing '*' turns the slash-ended value into a prefix pattern
                            // inside the NOT EXISTS.
                            sub_where.addCondition(id,new Value(strval+"*", true,true));
                            where.addNotExists(subselect,sub_where);
                        }
                    }else {
                        // plain attribute mapping
                        value = new Value(strval, useEquals,true);
                        where.addCondition(id, value);
                    }
                }
            }
        }
        // right paren
        if (attr.size() > 1)
            where.addRightParen();
    }
    
    
    private UnionSQLStatement union = null;

	/**
	 * Stays -1 until the constructor sets it; it is compared only against OBJECT_SCOPE.
	 */
	private int searchScope=-1;
	
    private Attributes matchingAttributes = null;

    private Attributes nameAttrs = null;

    private String[] returnAttributes = null;

    private EnvironmentAdapter envAdapter = null;

    private String[] ddns = null;

    private AAISQLStrings sqlStrings = null;

    private Connection con = null;
}
