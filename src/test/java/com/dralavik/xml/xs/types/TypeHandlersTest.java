/*
 * Checks each sort-key type spec, which is a type constant with a format appended. Time gives
 * HHmmss, and datetime gives yyyyMMdd followed by HHmmss. Text keeps its case unless
 * TEXT_IGNORE_CASE is appended. The test also checks which specs and values are refused, and with
 * which exception.
 */
package com.dralavik.xml.xs.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Each sort-key type: the strings that sort as the values do, and the specs and values refused. */
class TypeHandlersTest
{
    private static String n(String type, String value) throws Exception
    {
        return TypeHandler.normalize(type, value);
    }

    @Test
    void eachTypeNormalizesToASortableString() throws Exception
    {
        assertEquals("183000", n(ITypes.TYPE_TIME + "h:mm aaa", "6:30 pm"));
        assertEquals("20021022183000", n(ITypes.TYPE_DATETIME + "M/d/yy H:m", "10/22/02 18:30"));
        // 01:10 is 70 minutes, which is 4200 seconds.
        assertEquals("4200", n(ITypes.TYPE_DURATION + "4:HH:MM", "01:10"));
        assertEquals("abc", n(ITypes.TYPE_TEXT + ITypes.TEXT_IGNORE_CASE, "aBc"));
        assertEquals("aBc", n(ITypes.TYPE_TEXT, "aBc"));
        // negative amounts sort below positive ones, and larger debts lower
        assertTrue(n(ITypes.TYPE_CURRENCY + "6:#.##", "-20.00").compareTo(n(ITypes.TYPE_CURRENCY + "6:#.##", "-10.00")) < 0);
        assertTrue(n(ITypes.TYPE_CURRENCY + "6:#.##", "-1.00").compareTo(n(ITypes.TYPE_CURRENCY + "6:#.##", "0.50")) < 0);
    }

    @Test
    void badSpecsAndValuesAreRefused() throws Exception
    {
        // An unknown type name, or a spec with no known type, throws TypeHandlerException.
        assertThrows(TypeHandlerException.class, () -> n("Colour:red", "x"));
        assertThrows(TypeHandlerException.class, () -> n("nonsense", "x"));
        // An empty value under TEXT_IGNORE_NULLS throws TypeHandlerSuppressException, a separate
        // type from the one for bad specs.
        assertThrows(TypeHandlerSuppressException.class, () -> n(ITypes.TYPE_TEXT + ITypes.TEXT_IGNORE_NULLS, ""));
    }
}
