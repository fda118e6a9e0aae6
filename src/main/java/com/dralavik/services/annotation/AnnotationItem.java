/*
 * Holds one annotation record as a HashMap keyed by column-style names, and the map itself is the
 * IItem property map. The two copying constructors read nine known keys from a source map and pass
 * each through its setter. The annotation id, DDN, doc id and detail id setters reject null or
 * blank values, so a source missing any of them makes construction throw IllegalArgumentException.
 * Every constructor also adds "Type" → "USER". The getters read the same keys back, so these key
 * names must match both the incoming message map and the order that DataManager binds.
 */
package com.dralavik.services.annotation;

import com.dralavik.fs.pub.IItem;

import java.util.HashMap;

public class AnnotationItem extends HashMap implements IItem
  {
  /**
     * Constructor for the Annotation object
     *
     * @param	item	item whose properties are copied
     */
  public AnnotationItem(IItem item)
    {
    if(item == null)
      {
      throw new IllegalArgumentException("item");
      }

    // Only the properties map is consulted; the IItem's own getters are not used.
    HashMap map = item.getProperties();
    if(map == null)
        {
        throw new IllegalArgumentException("item.getProperties()");
        }

    // Setters run in this order, so for a map with ANNOTATION_ID but no CODE or DDN, CODE is
    // stored as null and then setDDN throws; the partly filled object is never returned.
    setAnnotationID((String)map.get("ANNOTATION_ID"));
    setCode((String)map.get("CODE"));
    setCreateBy((String)map.get("CREATED_BY"));
    setDDN((String)map.get("DDN"));
    setDetailID((String)map.get("DETAIL_ID"));
    setDocID((String)map.get("Z_DOC_ID"));
    setText((String)map.get("TEXT"));
    setUpdatedBy((String)map.get("UPDATED_BY"));
    setUserID((String)map.get("USER_ID"));

    // This entry is for map consumers only; getType ignores it and returns its own constant.
    put(new String("Type"), "USER");
    }

  public AnnotationItem(HashMap map)
    {
    if(map == null)
        {
        throw new IllegalArgumentException("HashMap is null");
        }

    // A source value that is not a String for any of these keys fails the cast with
    // ClassCastException before any validation.
    setAnnotationID((String)map.get("ANNOTATION_ID"));
    setCode((String)map.get("CODE"));
    setCreateBy((String)map.get("CREATED_BY"));
    setDDN((String)map.get("DDN"));
    setDetailID((String)map.get("DETAIL_ID"));
    setDocID((String)map.get("Z_DOC_ID"));
    setText((String)map.get("TEXT"));
    setUpdatedBy((String)map.get("UPDATED_BY"));
    setUserID((String)map.get("USER_ID"));

    put(new String("Type"), "USER");
    }

  public AnnotationItem()
    {
    put(new String("Type"), "USER");
    }

  /**
   * Gets the annotationID attribute of the Annotation object
   *
   * @return	returns unique id
   */
  public String getAnnotationID()
          { return (String)get("ANNOTATION_ID");}

  public String getDDN()       { return (String)get("DDN"); }
  public String getDocID()     { return (String)get("Z_DOC_ID"); }

  /**
   * Gets the detailID attribute of the Annotation object
   *
   * @return	The detailID value
   */
  public String getDetailID()       { return (String)get("DETAIL_ID"); }
  public String getUserID()       { return (String)get("USER_ID"); }
  public String getCode()      { return (String)get("CODE"); }
  public String getText()      { return (String)get("TEXT"); }
  public String getCreateBy()  { return (String)get("CREATED_BY"); }
  public String getUpdatedBy() { return (String)get("UPDATED_BY"); }

  public String getType()       { return "USER"; }

  /**
   * Returns this object itself, so writes through the returned map change the item and skip the
   * setter checks.
   */
  public HashMap getProperties() { return (HashMap)this; }

  public void setAnnotationID(String annotationID)
    {
    // "  " trims to length 0 and is rejected, but a valid value is stored untrimmed, so " A1 "
    // keeps its spaces.
    if(annotationID == null || annotationID.trim().length() < 1)
      {
      throw new IllegalArgumentException("annotationID");
      }

    put("ANNOTATION_ID", annotationID);
    }

  public void setDDN(String ddn)
    {
    if(ddn == null || ddn.trim().length() < 1)
      {
      throw new IllegalArgumentException("ddn");
      }

    put("DDN", ddn);
    }

  public void setDocID(String docID)
    {
    if(docID == null || docID.trim().length() < 1)
      {
      throw new IllegalArgumentException("docID");
      }

    put("Z_DOC_ID", docID);
    }

  public void setDetailID(String detailID)
    {
    if(detailID == null || detailID.trim().length() < 1)
      {
      throw new IllegalArgumentException("detailID");
      }

    put("DETAIL_ID", detailID);
    }

  /**
   * No validation here: a null argument is stored as a key with a null value, and the getter then
   * returns null.
   */
  public void setUserID(String userID) { put("USER_ID", userID); }
  public void setCode(String code) { put("CODE", code); }
  public void setText(String text) { put("TEXT", text); }
  public void setCreateBy(String createBy) { put("CREATED_BY", createBy); }
  public void setUpdatedBy(String updatedBy) { put("UPDATED_BY", updatedBy); }
  }
