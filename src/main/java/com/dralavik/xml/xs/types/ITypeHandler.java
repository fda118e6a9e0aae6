package com.dralavik.xml.xs.types;

/**
 * The ITypeHandler interface should be implemented by classes that normalize
 * mapped xml types into normal form - so they can be sorted and masked as
 * required.
 */
public interface ITypeHandler extends ITypes
{
    // called once during startup with type mask
    void init (String mask) throws TypeHandlerException;
    // called once per value
    /** return normalized value */
    String normalize (String val) throws TypeHandlerException;
}
