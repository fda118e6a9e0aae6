package com.dralavik.fs.logging;

import java.util.HashMap;

/**
 * Base class for an activity log item.
 */
public abstract class ActivityItem extends HashMap implements ILogItem {

  //===========================================
  //Constructors
  //===========================================
  //fully qualified constructor
  protected ActivityItem(String productCode,
    String activityCode,
    String ddn,
    String account,
    String billId,
    int processedCount,
    String flexField1,
    String flexField2,
    String createdBy) {
    // Every property lives in this map under the key constants below, so the creation time is
    // fixed here, at construction.
    setTimeCreated();
    setProductCode(productCode);
    setDDN(ddn);
    setActivityCode(activityCode);
    setAccount(account);
    setBillID(billId);
    // Stored as an Integer. getProcessedCount unboxes it, so it throws if this key is removed or
    // replaced with another type through the map.
    setProcessedCount(processedCount);
    setCreatedBy(createdBy);
    setFlexField1(flexField1);
    setFlexField2(flexField2);
  }

  //===========================================
  //abstract methods
  //===========================================
  /**
   * Gets the type of activity item stored in the map.  This abstract
   * method must be implemented by subclasses.
   *
   * @return Type of this activity log item
   */
  public abstract String getType();

  /**
   * Gets the string representation of a subclass of activity item.  This
   * abstract method must be implemented by subclasses.
   *
   * @return String representation of this activity item.
   */
  public abstract String toString();

  //===========================================
  //Generic HashMap methods
  //===========================================
  /**
   * Gets the properties of a activity item.
   *
   * @return Properties of a activity item.
   */
  public HashMap getProperties() {
    // Returns this item itself, not a copy. Changes made through the returned map change the
    // item's properties.
    return this;
  }

  //===========================================
  //Activity item properties
  //===========================================
  //Getters
  /**
   * Gets the activity code for this activity item.
   *
   * @return Activity code for this activity item.
   */
  public String getActivityCode() {
    // Getters cast whatever is stored under the key. A value of another type put through the raw
    // HashMap methods causes a ClassCastException here.
    return (String) get(ACTIVITY_CODE);
  }

  /**
   * Gets the timestamp for when this activity item was created.
   *
   * @return Timestamp of when this activity item was created
   */
  public java.util.Date getTimestamp() {
    return (java.util.Date) get(TIME_CREATED);
  }

  /**
   * Sets the timestamp to right when the activity item is created.
   */
  public void setTimeCreated() {
    // Each call replaces the creation time with the current clock time.
    put(TIME_CREATED, new java.util.Date(System.currentTimeMillis()));
  }

  /**
   * Gets the product code for this activity item.
   *
   * @return Product code for this activity item.
   */
  public String getProductCode() {
    return (String) get(PRODUCT_CODE);
  }

  /**
   * Gets the DDN for this activity item.
   *
   * @return DDN for this activity item.
   */
  public String getDDN() {
    return (String) get(DDN);
  }

  /**
   * Gets the account for this activity item.
   *
   * @return Account for this activity item.
   */
  public String getAccount() {
    return (String) get(ACCOUNT);
  }

  /**
   * Gets the bill ID for this activity item.
   *
   * @return Bill ID for this activity item.
   */
  public String getBillID() {
    return (String) get(BILL_ID);
  }

  /**
   * Gets the processed count for this activity item.
   *
   * @return Processed count for this activity item.
   */
  public int getProcessedCount() {
    return ((Integer) get(PROCESSED_COUNT)).intValue();
  }

  /**
   * Gets the first generic field for this activity item.
   *
   * @return first generic field for this activity item.
   */
  public String getFlexField1() {
    return (String) get(FLEX1);
  }

  /**
   * Gets the second generic field for this activity item.
   *
   * @return Second generic field for this activity item.
   */
  public String getFlexField2() {
    return (String) get(FLEX2);
  }

  //Setters
  /**
   * Sets the activity code for this activity item.
   *
   * @param activityCode Value of the activity code.
   */
  public void setActivityCode(String activityCode) {
    put(ACTIVITY_CODE, activityCode);
  }

  /**
   * Sets the product code for this activity item.
   *
   * @param productCode Value of the product code.
   */
  public void setProductCode(String productCode) {
    put(PRODUCT_CODE, productCode);
  }

  /**
   * Sets the DDN for this activity item.
   *
   * @param ddn Value of the DDN.
   */
  public void setDDN(String ddn) {
    put(DDN, ddn);
  }

  /**
   * Sets the account for this activity item.
   *
   * @param account Value of the account.
   */
  public void setAccount(String account) {
    put(ACCOUNT, account);
  }

  /**
   * Sets the bill ID for this activity item.
   *
   * @param billID Value of the bill ID.
   */
  public void setBillID(String billID) {
    put(BILL_ID, billID);
  }

  /**
   * Sets the processed count for this activity item.
   *
   * @param processedCount Value of the processed count.
   */
  public void setProcessedCount(int processedCount) {
    put(PROCESSED_COUNT, new Integer(processedCount));
  }

  /**
   * Sets the first generic field for this activity item.
   *
   * @param flexField1 Value of the first generic field.
   */
  public void setFlexField1(String flexField1) {
    put(FLEX1, flexField1);
  }

  /**
   * Sets the second generic field for this activity item.
   *
   * @param flexField2 Value of the second generic field.
   */
  public void setFlexField2(String flexField2) {
    put(FLEX2, flexField2);
  }

  /**
   * Gets the created by string for this activity item.
   *
   * @return Created by string.
   */
  public String getCreatedBy() {
    return (String) get(CREATED_BY);
  }

  /**
   * Sets the created by string for this activity item.
   *
   * @param createdBy String representing who created this activity item.
   */
  public void setCreatedBy(String createdBy) {
    put(CREATED_BY, createdBy);
  }

  //property names
  public static final String ACTIVITY_CODE = "activity_code";
  /**
   * Keys share one map with subclass keys such as "type" and "login_id". A new key must not reuse
   * any of these strings, or one property overwrites another.
   */
  public static final String PRODUCT_CODE = "product_code";
  public static final String DDN = "ddn";
  public static final String ACCOUNT = "account";
  public static final String BILL_ID = "bill_id";
  public static final String PROCESSED_COUNT = "processed_count";
  public static final String FLEX1 = "flex1";
  public static final String FLEX2 = "flex2";
  public static final String TIME_CREATED = "time_created";
  public static final String CREATED_BY = "created_by";
}
