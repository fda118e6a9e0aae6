/*
 * Runs small HTML pages through WrapperTableSort.sortDoc and compares the whole output. The
 * parameter string holds the table id, column index, sort type and direction (a or d), separated
 * by bars. Rows of the edx_table whose id matches come back in the new order, each followed by a
 * newline, and the text around them is kept. A page whose table id does not match comes back
 * unchanged.
 */
package com.dralavik.util.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class WrapperTableSortTest
{
    private static final String HEAD = "<html><edx_table id=\"t1\"><table>";
    private static final String TAIL = "</table></edx_table></html>";

    private static String row(String a, String b)
    {
        return "<tr><td>" + a + "</td><td>" + b + "</td></tr>";
    }

    /**
     * In the output, sorted rows gain a trailing newline, which the input rows lack.
     */
    private static String sorted(String a, String b)
    {
        return row(a, b) + "\n";
    }

    private static String sort(String page, String params) throws Exception
    {
        StringWriter out = new StringWriter();
        WrapperTableSort.sortDoc(page, new SortParams(params), out, true, true);
        return out.toString();
    }

    @Test
    void sortsTheRowsOfTheNamedTableAndKeepsTheRest() throws Exception
    {
        String page = HEAD + row("b", "10.00") + row("a", "2.50") + row("c", "1.00") + TAIL;
        assertEquals(HEAD + sorted("a", "2.50") + sorted("b", "10.00") + sorted("c", "1.00") + TAIL,
                     sort(page, "t1|0|A:I|a"));
        // Type C in descending order gives 10.00, 2.50, 1.00, which is numeric order; descending
        // as text would give 2.50, 10.00, 1.00.
        assertEquals(HEAD + sorted("b", "10.00") + sorted("a", "2.50") + sorted("c", "1.00") + TAIL,
                     sort(page, "t1|1|C|d"));
    }

    @Test
    void sortsByARegisteredSortable() throws Exception
    {
        // Registers the name bigdec for BigDecimal. The values then sort 9.75, 10.5, 100, whereas
        // as text they would sort 10.5, 100, 9.75.
        ExtendSortables.registerSortable("bigdec", "java.math.BigDecimal");
        String page = HEAD + row("x", "10.5") + row("y", "9.75") + row("z", "100") + TAIL;
        assertEquals(HEAD + sorted("y", "9.75") + sorted("x", "10.5") + sorted("z", "100") + TAIL,
                     sort(page, "t1|1|bigdec|a"));
    }

    @Test
    void leavesAnotherTableUnsorted() throws Exception
    {
        String page = HEAD + row("b", "1") + row("a", "2") + TAIL;
        // The parameters name table "other", while the page holds only t1.
        assertEquals(page, sort(page, "other|0|A:I|a"));
    }
}
