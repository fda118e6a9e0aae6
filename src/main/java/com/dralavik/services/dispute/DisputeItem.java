/*
 * Holds one dispute record as a HashMap keyed by column-style names, and the map itself is the
 * IItem property map. The two copying constructors pull nine known keys from a source map through
 * the setters. The DDN, doc id, detail id and dispute id setters reject null or blank values with
 * IllegalArgumentException. The other setters store any value, including null. Every constructor
 * adds "Type" → "USER", and the getters read back the same keys that DataManager binds.
 */
package com.dralavik.services.dispute;

import com.dralavik.fs.pub.IItem;

import java.util.HashMap;

public class DisputeItem extends HashMap implements IItem
{
  /**
    * Constructor for the Dispute object
    *
    * @param	item	item whose properties are copied
    */
  public DisputeItem(IItem item)
    {
    if(item == null)
      { throw new IllegalArgumentException("item"); }

    // Only the properties map is read; no other IItem accessor is used.
    HashMap map = item.getProperties();
    if(map == null)
        { throw new IllegalArgumentException("item.getProperties()"); }

    // Order decides where construction fails: for a map lacking only DISPUTE_ID, the first six
    // setters succeed and setDisputeID, the seventh, throws.
    setAdjustedValue((String)map.get("ADJUSTED_VALUE"));
    setComments((String)map.get("COMMENTS"));
    setCreateBy((String)map.get("CREATED_BY"));
    setDDN((String)map.get("DDN"));
    setDetailID((String)map.get("DETAIL_ID"));
    setDisputedColumn((String)map.get("DISPUTED_COLUMN"));
    setDisputeID((String)map.get("DISPUTE_ID"));
    setDocID((String)map.get("Z_DOC_ID"));
    setState((String)map.get("STATE"));

    put(new String("Type"), "USER");
    }

  public DisputeItem(HashMap map)
    {
    if(map == null)
        { throw new IllegalArgumentException("HashMap is null"); }

    // A non-String value under any of these keys throws ClassCastException before its setter runs.
    setAdjustedValue((String)map.get("ADJUSTED_VALUE"));
    setComments((String)map.get("COMMENTS"));
    setCreateBy((String)map.get("CREATED_BY"));
    setDDN((String)map.get("DDN"));
    setDetailID((String)map.get("DETAIL_ID"));
    setDisputedColumn((String)map.get("DISPUTED_COLUMN"));
    setDisputeID((String)map.get("DISPUTE_ID"));
    setDocID((String)map.get("Z_DOC_ID"));
    setState((String)map.get("STATE"));

    put(new String("Type"), "USER");
    }

  public DisputeItem()
    { put(new String("Type"), "USER"); }

  public void setDDN(String ddn)
    {
    // A value of only spaces trims to length 0 and is rejected, while an accepted value is stored
    // untrimmed.
    if(ddn == null || ddn.trim().length() < 1)
      { throw new IllegalArgumentException("ddn"); }

    put("DDN", ddn);
    }

  public void setDocID(String docID)
    {
    if(docID == null || docID.trim().length() < 1)
      { throw new IllegalArgumentException("docID"); }

    put("Z_DOC_ID", docID);
    }

  public void setDetailID(String detailID)
    {
    if(detailID == null || detailID.trim().length() < 1)
      { throw new IllegalArgumentException("detailID"); }

    put("DETAIL_ID", detailID);
    }

  /**
   * No check here, so null is stored as an explicit null value.
   */
  public void setComments(String comments)
    { put("COMMENTS", comments); }

  public void setAdjustedValue(String adjustedValue)
    { put("ADJUSTED_VALUE", adjustedValue); }

  public void setDisputedColumn(String disputedColumn)
    { put("DISPUTED_COLUMN", disputedColumn); }

  public void setCreateBy(String createBy)
    { put("CREATED_BY", createBy); }

  public void setDisputeID(String disputeID)
    {
    if(disputeID == null || disputeID.trim().length() < 1)
      { throw new IllegalArgumentException("disputeID"); }

    put("DISPUTE_ID", disputeID);
    }

  public void setState(String state)
    { put("STATE", state); }

  /**
   * Gets the DDN attribute of the Dispute object
   *
   * @return	The DDN
   */
  public String getDDN()       { return (String)get("DDN"); }
  public String getDocID()     { return (String)get("Z_DOC_ID"); }
  public String getDetailID()  { return (String)get("DETAIL_ID"); }
  public String getComments()        { return (String)get("COMMENTS"); }
  public String getAdjustedValue()   { return (String)get("ADJUSTED_VALUE"); }
  public String getDisputedColumn()  { return (String)get("DISPUTED_COLUMN"); }
  public String getCreateBy()        { return (String)get("CREATED_BY"); }
  public String getDisputeID()       { return (String)get("DISPUTE_ID"); }
  public String getState()           { return (String)get("STATE"); }


  /**
   * Always returns "USER", independent of the "Type" entry in the map.
   */
  public String getType()       { return "USER"; }

  /**
   * Returns this object itself, so edits through the returned map bypass the setter checks.
   */
  public HashMap getProperties() { return (HashMap)this; }
}
