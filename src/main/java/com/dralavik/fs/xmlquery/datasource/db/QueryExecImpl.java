package com.dralavik.fs.xmlquery.datasource.db;

import com.dralavik.fs.sql.DataSourceFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.CreateException;
import javax.sql.DataSource;

/**
 * This class takes an instance of an IQueryAssembler object, and
 * executes the query to the data source.
 */
public class QueryExecImpl implements IQueryExec {

    private Connection connection   = null;
    private ResultSet resultSet     = null;
    private PreparedStatement stmt  = null;
    private String selectStatement  = null;
    private String jndiDBLogicalName = null;
    private IQueryAssembler queryDocument = null;

    private static final boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.xmlquery.debug");

    private static final String SPACE = " ";

    /**
     * Constructor that will create a database connection using the jndiDBLogicalName as
     * the logical name of the datasource to use in the connection.
     *
     * This method will not create the result set.
     * @param jndiDBLogicalName String
     * @param queryDocument IQueryAssembler
     * @throws SQLException, CreateException
     */
    public QueryExecImpl(String jndiDBLogicalName, IQueryAssembler queryDocument)
    throws SQLException, CreateException {

        if(jndiDBLogicalName==null)
            throw new IllegalArgumentException("Database logical Name is null");

        if(queryDocument==null)
            throw new IllegalArgumentException("queryView is null");

        this.queryDocument      = queryDocument;
        this.jndiDBLogicalName	= jndiDBLogicalName;

        // Opens a connection and prepares the statement immediately. The caller owns both and must
        // call cleanUp.
        init();

    }

    /**
     * Constructor that will create a database connection to the
     * default datasource.
     *
     * This method will not create the result set.
     * @param queryDocument IQueryAssembler
     * @throws SQLException, CreateException
     */
    public QueryExecImpl(IQueryAssembler queryDocument) throws
    SQLException, CreateException {

        if(queryDocument==null)
            throw new IllegalArgumentException("queryView is null");

        this.queryDocument    	= queryDocument;
        init();
    }

    /**
     * This method will execute the sql query call out to the database for execution.
     * @ throws SQLException
     */
    public ResultSet getResultSet() throws SQLException {

        try {

            // Values are bound on every call, so each call executes the query again.
            this.populatePreparedStatement();
            resultSet           = stmt.executeQuery();

        }catch(SQLException sqlEx) {
            print(sqlEx);
            // Every failure reaches the caller as a plain SQLException with only the message.
            throw new SQLException(sqlEx.getMessage());
        }catch(Exception e) {
            print(e);
            throw new SQLException(e.getMessage());
        }

        return resultSet;
    }

    public String getQueryString() {
        return queryDocument.getQueryString();
    }


    /**
     * This method will close each resource in the order of Result Set, Statement, Connection.
     * @ throws SQLException
     */
    public void cleanUp() throws SQLException {


        print("Beginning clean Up db connections");

        try {
            if(resultSet!=null)
                resultSet.close();
        }catch(Exception e){print(e);throw new SQLException(e.getMessage());}
        try {
            if(stmt!=null)
                stmt.close();
        }catch(Exception e){print(e);throw new SQLException(e.getMessage());}
        try {
            if(connection!=null && !connection.isClosed())
                connection.close();
        }catch(Exception e){print(e);throw new SQLException(e.getMessage());}

        // The fields are nulled so that a second cleanUp call closes nothing.
        resultSet   = null;
        stmt        = null;
        connection  = null;

        print("Clean Up db connections complete");

    }

    private void init() throws SQLException, CreateException {
        createConnection();
        try {
            createPreparedStatement();
        }catch(Exception e) {
            print(e);
            // If preparing fails, the new connection is closed here, since the caller receives no
            // object to call cleanUp on.
            try {
                if(connection!=null)
                    connection.close();
            }catch(SQLException closeEx){print(closeEx);}
            connection = null;
            throw new SQLException(e.getMessage());
        }
    }


    private void createConnection() throws SQLException, CreateException {

        DataSource ds = null;
        // Without a logical name, the factory's default data source is used. A null data source
        // becomes an SQLException whose JNDI name is null in that case.
        if(jndiDBLogicalName != null) {
            ds = DataSourceFactory.newDataSource(jndiDBLogicalName);
        } else {
            ds = DataSourceFactory.newDataSource();
        }

        if(ds==null) {
            print("data source is null.");
            throw new SQLException("DataSource reference is null : JNDI name is : " + this.jndiDBLogicalName);
        }

        connection = ds.getConnection();

    }


    /**
     * This method will create the prepared statement from the assembled query string.
     */
    private void createPreparedStatement() throws SQLException, QueryAssemblerException {

        String sqlString = queryDocument.getQueryString();

        print(sqlString);

        // Scroll-insensitive and read-only: the result set can be positioned anywhere and does not
        // reflect later changes to the data.
        stmt = connection.prepareStatement(sqlString,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);

    }


    /**
         * This method will populate the prepared statement call with the user input data of type
         * java.lang.Object.
         * This conversion should be handled by the connection driver... this process is commonly
         * refered to as marshaling.
         */
    private void populatePreparedStatement() throws Exception {

        Parameter [] param = queryDocument.getAllParameters();
        if(param==null)
            return;

        Object valObj   = null;
        int idx         = -1;
        Object value    = null;

        for(int i=0; i<param.length;i++) {
            Parameter parm = param[i];
            value = parm.getUserValue();
            // Positions go straight to JDBC, so they must number the bind '?'s from 1 in the
            // assembled SQL.
            stmt.setObject(parm.getPosition(), value);
        }

    }

    private void print(String s ) {
        if(DEBUG){System.out.println(s);}
    }


    private void print(Throwable up ) {
        if(DEBUG){up.printStackTrace();}
    }

};
