/*
 * Stores a dispute and an annotation through their data managers and checks the rows by querying
 * the database directly. The annotation is stored twice with the same ID, and the expected row
 * keeps the first creator while taking the second text and updater, so the second store updates
 * the row rather than inserting another.
 */
package com.dralavik.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dralavik.OracleDatabase;
import com.dralavik.services.annotation.AnnotationItem;
import com.dralavik.services.dispute.DisputeItem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/** The services' data managers, storing through the package functions of the Oracle stand-in. */
class DataManagerTest
{
    private static String query(DataSource ds, String sql) throws Exception
    {
        // Returns the first column of the first row, or null when the query finds nothing.
        try (Connection con = ds.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void storesDisputesAndInsertsThenUpdatesAnnotations() throws Exception
    {
        // The managers are built without a data source; ds is used here only to check the stored
        // rows.
        DataSource ds = OracleDatabase.create("services");
        DisputeItem dispute = new DisputeItem();
        dispute.setDisputeID("D9");
        dispute.setDDN("BILLS");
        dispute.setComments("late fee");
        new com.dralavik.services.dispute.DataManager().store(dispute);
        assertEquals("BILLS|late fee", query(ds, "select ddn || '|' || comments from disputes where dispute_id = 'D9'"));

        AnnotationItem note = new AnnotationItem();
        note.setAnnotationID("A9");
        note.setText("first");
        note.setCreateBy("ann");
        new com.dralavik.services.annotation.DataManager().store(note);
        note.setText("second");
        note.setCreateBy("bob");
        note.setUpdatedBy("bob");
        new com.dralavik.services.annotation.DataManager().store(note);
        // created_by stays ann even though bob was set before the second store.
        assertEquals("second|ann|bob", query(ds, "select text || '|' || created_by || '|' || updated_by"
                                              + " from annotations where annotation_id = 'A9'"));
    }
}
