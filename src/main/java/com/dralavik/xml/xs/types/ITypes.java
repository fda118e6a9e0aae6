package com.dralavik.xml.xs.types;

/** Lists possible XSD field types */
public interface ITypes {

    public static final String DateType = "Date";
    public static final String TimeType = "Time";
    public static final String DateTimeType = "DateTime";
    public static final String DurationType = "Duration";
    public static final String CurrencyType = "Currency";
    public static final String TextType = "Text";
}
