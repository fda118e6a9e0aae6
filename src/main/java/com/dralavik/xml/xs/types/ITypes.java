/*
 * Shared names for the mapped field types, their "Name:" mask prefixes and the Text option words;
 * handlers get them through ITypeHandler and use them unqualified.
 */
package com.dralavik.xml.xs.types;

/** Lists possible XSD field types */
public interface ITypes {

    public static final String DateType = "Date";
    public static final String TimeType = "Time";
    public static final String DateTimeType = "DateTime";
    public static final String DurationType = "Duration";
    public static final String CurrencyType = "Currency";
    public static final String TextType = "Text";

    // parse format prefixes, as TypeHandler.addHandler recognises them
    public static final String TYPE_DATE = DateType + ":";
    /**
     * Each prefix adds the colon that separates the type name from the handler's own spec, as
     * "Time:" comes before "HH:mm".
     */
    public static final String TYPE_TIME = TimeType + ":";
    public static final String TYPE_DATETIME = DateTimeType + ":";
    public static final String TYPE_CURRENCY = CurrencyType + ":";
    public static final String TYPE_DURATION = DurationType + ":";
    public static final String TYPE_TEXT = TextType + ":";

    // Text options, as TextHandler.init reads them
    public static final String TEXT_IGNORE_CASE = "ignorecase";
    public static final String TEXT_IGNORE_NULLS = "ignorenulls";
}
