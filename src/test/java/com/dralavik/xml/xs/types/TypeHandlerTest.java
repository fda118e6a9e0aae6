/*
 * Currency keys are a sign digit (8 here for positives, 1 for -1), then hundredths padded to the
 * width: 100.01 with width 6 gives 8 and 010001.
 */
package com.dralavik.xml.xs.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TypeHandlerTest
{
	@Test
	void normalizesDateAndCurrencyToSortableStrings() throws Exception
	{
		assertEquals("20021022", TypeHandler.normalize(ITypes.TYPE_DATE + "M/d/yy", "10/22/02 "));
		assertEquals("8010001", TypeHandler.normalize(ITypes.TYPE_CURRENCY + "6:#.##", "100.01"));
		assertEquals("1999899", TypeHandler.normalize(ITypes.TYPE_CURRENCY + "6:#", "-1"));
		// amounts a double holds just below their pennies
		assertEquals("8000001999", TypeHandler.normalize(ITypes.TYPE_CURRENCY + "9:#.##", "19.99"));
	}
}
