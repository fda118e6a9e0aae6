package com.dralavik.jndi.aai;

import com.dralavik.sql.ddn.DDNDBUtility;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Reads search settings from the JNDI environment table. DDNs, index fields and the date formatter
 * are cached, so later changes to the table are not seen.
 */
public class EnvironmentAdapter {

    /**
     * Constructor
     * @param environment
     */
    public EnvironmentAdapter(Hashtable environment) {

        this.environment = environment;
    }

    /**
     * Get the index fields for the search
     * @param con the db connection
     * @return the INDEX_FIELDS property if set in the environment, otherwise the userapi
     * index fields if there is a single ddn, or Z_DOC_DATE and Z_DOC_ID for several ddns
     * @throws SQLException
     **/
    public String[] getIndexFields(Connection con)
            throws SQLException {

        if (con == null)
            throw new IllegalArgumentException("con is null.");
        //look up the index fields of the DDN if only one, or look for the INDEX_FIELDS prop

        if (this.indexFields != null)
            return this.indexFields;
        //INDEX_FIELDS means user overridden
        Object values = environment.get("INDEX_FIELDS");
        // Without INDEX_FIELDS, one DDN uses its userapi fields and several use Z_DOC_DATE and
        // Z_DOC_ID. An empty DDN array leaves no fields.
        if (values == null) {

            String[] ddns = getDDNs();
            if (ddns.length == 1) {
                indexFields = new DDNDBUtility(con, ddns[0]).getUserAPIFields();
            }

            if (ddns.length > 1) {
                // several ddns use the default index fields z_doc_date and z_doc_id
                indexFields = new String[]{"Z_DOC_DATE", "Z_DOC_ID"};
            }
        }

        // INDEX_FIELDS of any type other than String[] is ignored, which ends in an empty array.
        if (values instanceof String[])
            indexFields = (String[]) values;

        if (indexFields == null) {
            indexFields = new String[0];
        }

        return this.indexFields;
    }

    /**
     * Method getIndexFieldsCommaSeperated
     *
     * @param con 
     * @param oracle quote the field names
     * @return String 
     * @throws SQLException
     */
    public String getIndexFieldsCommaSeperated(Connection con,boolean oracle)
            throws SQLException {

        if (con == null)
            throw new IllegalArgumentException("con is null.");
        String[] index_fields = this.getIndexFields(con);

        // The result always begins and ends with a comma, and Z_DOC_DATE is skipped. With fields
        // {Z_DOC_DATE, NAME} and oracle true it is ,idx."NAME", and with no other fields it is
        // just ",".
        if (index_fields.length == 0)
            return ",";
        
        StringBuffer sb=new StringBuffer(256);
        sb.append(",");
        for (int j = 0; j < index_fields.length; j++) {
            if (!index_fields[j].equalsIgnoreCase("Z_DOC_DATE")) {
                sb.append("idx.");
                if(oracle) sb.append("\"");
                sb.append(index_fields[j]);
                if(oracle) sb.append("\"");
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * Method searchSummary
     *
     * @return boolean
     */
    public boolean searchSummary() {

        //history needs to be specified!
        if (environment.containsKey("DATE_FROM") || environment.containsKey("DATE_TO") || environment.containsKey("INDEX_FIELDS")) {
            // True only when HISTORY is above 1 and one of the three keys is present.
            if (getHistory() > 1) return true;
        }

        return false;
    }

    /**
     * Method getDDNs
     *
     * @param con 
     * @return DDNDBUtility[]
     */
    public DDNDBUtility[] getDDNs(Connection con) {

        String[] names = getDDNs();

        if (names == null) {
            return new DDNDBUtility[0];
        }

        DDNDBUtility[] ddnDBUtility = new DDNDBUtility[names.length];
        for (int i = 0; i < names.length; i++) {
            ddnDBUtility[i] = new DDNDBUtility(con, names[i]);
        }

        return ddnDBUtility;
    }

    /**
     * Parse the passed in environment for the DDN property, which can be a String or a String[]
     * @return String[] DDNs
     */
    public String[] getDDNs() {

        //check cache
        if (this.ddns != null) {
            return this.ddns;
        }

        // DDN is required as a String or String[], and a null entry throws. Duplicates are removed
        // through a Hashtable, so the order of the input is not kept.
        Object ddnlist = environment.get("DDN");
        if (ddnlist == null) {
            throw new IllegalArgumentException();
        }

        if (ddnlist instanceof String) {
            ddns = new String[1];
            ddns[0] = (String) ddnlist;
        }

        if (ddnlist instanceof String[]) {
            ddns = (String[]) ddnlist;
        }

        if (ddns == null) {
            throw new IllegalArgumentException();
        }

        //no duplicates allowed
        Hashtable table = new Hashtable();
        for (int i = 0; i < ddns.length; i++) {

            if (ddns[i] == null) {
                throw new IllegalArgumentException();
            }

            table.put(ddns[i], ddns[i]);
        }

        ddns = (String[]) table.values().toArray(new String[0]);

        return ddns;
    }

    /**
     * Method hasDDN
     *
     * @param ddn
     *
     * @return boolean
     */
    public boolean hasDDN(String ddn) {
        
        String[] ddns = this.getDDNs();
        
        if (ddns.length == 0) 
            return false;
        
        for (int i = 0; i < ddns.length; i++) {
            if (ddns[i].equals(ddn)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Method getHistory
     *
     * @return long
     */
    public long getHistory() {

        // HISTORY must be a String. Other types fail the cast, and non-numeric text throws
        // NumberFormatException.
        String history = (String) environment.get("HISTORY");
        if (history == null)
            return 0;

        return Long.parseLong(history);
    }

    /**
     * Method hasDateRange
     *
     * @return boolean
     */
    public boolean hasDateRange() {
        
        // no range if both ends are unbounded
        if(getDateFrom() == 0 && getDateTo() >= EnvironmentAdapter.MAX_DATE)
            return false;
        
        return true;
    }
    
    /**
     * Method getDateFrom
     *
     * @return long
     */
    public long getDateFrom() {

        Object value = environment.get("DATE_FROM");
        if (value == null)
            return 0;

        // A value that is not a Long, Date or String leaves -1.
        long time = -1L;
        if (value instanceof Long)
            time = ((Long) value).longValue();

        if (value instanceof Date)
            time = ((Date) value).getTime();

        if (value instanceof String) {
            // Strings use the MM-dd-yyyy pattern in the default time zone. Unparseable text
            // becomes IllegalArgumentException.
            String datefrm = (String) environment.get("DATE_FROM");
            DateFormat df = getDateFormatter();
            try {
                time = df.parse(datefrm).getTime();
            } catch (ParseException e3) {
                throw new IllegalArgumentException();
            }
        }

        // Larger values are clamped to MAX_DATE.
        if(time > EnvironmentAdapter.MAX_DATE)
            return EnvironmentAdapter.MAX_DATE;
        
            
        return time;
    }

    /**
     * Method getDateTo
     *
     * @return long
     */
    public long getDateTo() {

        Object value = environment.get("DATE_TO");
        // A missing DATE_TO means unbounded, which is MAX_DATE.
        if (value == null)
            return EnvironmentAdapter.MAX_DATE;

        long time = -1L;
        if (value instanceof Long)
            time = ((Long) value).longValue();

        if (value instanceof Date)
            time = ((Date) value).getTime();

        if (value instanceof String) {
            String datefrm = (String) environment.get("DATE_TO");
            DateFormat df = getDateFormatter();
            try {
                time = df.parse(datefrm).getTime();
            } catch (ParseException e3) {
                throw new IllegalArgumentException();
            }
        }

        if(time > EnvironmentAdapter.MAX_DATE)
            return EnvironmentAdapter.MAX_DATE;
        
        return time;
    }

    /**
     * One formatter is created on first use and shared by both date getters.
     */
    private SimpleDateFormat getDateFormatter() {

        if (format != null)
            return format;

        format = new SimpleDateFormat("MM-dd-yyyy");
        return format;
    }
    
    private String[] ddns = null;
    private String[] indexFields = null;
    private SimpleDateFormat format = null;
    private Hashtable environment = null;

    /**
     * Upper bound in milliseconds for both ends of the date range.
     */
    private static final long MAX_DATE = 25340223240000L;
}
