package com.dralavik.util.sort;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Sorts the rows of an HTML table by the value in one cell. Optionally, a subtotal row is inserted
 * each time that value changes.
 */
public class TableSort {

    private static boolean DEBUG = Constants.DEBUG;

    /**
     * Keeping the delimiters leaves each row token with its own tr tags, so rows can be written
     * back out unchanged.
     */
    private static final boolean retainDelims = true; // we retain HTML TAGS

  // ignoreDelimCase defaults to true
  boolean ignoreDelimCase   = true;

  int     columnCount       = -1;
  int     sortColumn        =  0;
  String  tableName         =  null;
  int     sortDataType      =  0;
  String  sortDataTypeStr   =  null;
  String  dateSep           = null;
  boolean sortAscending     = true;
  int     subTotalColumn    = -1;
  String  subTotalBGColor   = null;
  int     subTotalFontSize;

  private boolean doSubTotal = false;

  private Vector  tableRows  = null;

  private ArrayEle shortHand[] = null;

  private Currency subTotalVals[] = null;


  public TableSort(SortParams p) throws Exception {
    tableName   = p.getTableName();
    sortColumn  = p.getSortColumnNum();
    columnCount = p.getColumnCount();
    setSortOrder(p.getSortOrder());
    setSubTotal(p);
    setSortDataType(p.getSortDataType());
  }

  private void setSortOrder(String s) {
    s = s.toLowerCase();
    sortAscending = "a".equals(s);
  }

  /**
   * Subtotals are on only when SortParams gave a column of 0 or more. Otherwise the colour and
   * font size keep their field defaults.
   */
  private void setSubTotal(SortParams p) {
    subTotalColumn = p.getSubTotalColumn();
    if(subTotalColumn >= 0) {
      doSubTotal = true;
      subTotalBGColor = p.getSubTotalBGColor();
      subTotalFontSize = p.getSubTotalFontSize();
    }
  }

  private void setSortDataType(String dataType) throws Exception {
    sortDataType = Constants.sortDataTypeInt(dataType);
    sortDataTypeStr = dataType;
    dateSep = Constants.getDateSeparator(dataType);
  }

  public void setIgnoreDelimCase(boolean b) {
    ignoreDelimCase = b;
  }

  private boolean getIgnoreDelimCase() {
    return ignoreDelimCase;
  }

   private String getSortDataType() throws Exception {
    return sortDataTypeStr;
  }

  private String getSortOrder() {
    if (sortAscending) {
      return "a";
    } else {
      return "d";
    }
  }

  private int getColumnCount() {
    return columnCount;
  }

  private String getTableName() {
    return tableName;
  }

  private int getSortColumn() {
    return sortColumn;
  }

  private String getSubTotalBGColor() {
    return subTotalBGColor;
  }

  private int getSubTotalFontSize() {
    return subTotalFontSize;
  }

  /**
   * Sort the rows of the table in HTML, the rows (row == tr/td/.../td/tr)
   * must be terminated by "</tr>" but not with any other syntax.
   *
   * @param sArg HTML String with rows of the table to sort.
   * @return ArrayList the sorted table as strings in an ArrayList, one string
   * per table row.  Each string is in html ready to write out to an html file
   * or stdout using a firehose.
   */
  public ArrayList getSortedTable(String sArg) throws Exception {
    return doSort(sArg, null);
  }

  /**
   * Sort the rows of the table in HTML and print them out using the Writer 
   * given as an arguement.  This is usefull if you want to write out results  
   * as you go along in a webservlet.
   *
   * @param sArg HTML String with rows of the table to sort.
   * @param w dump the results via this Writer. The user has to have previously 
   *   sent the HTML table type stuff and after we are done dumping the results using 
   *   this writer, then then user must write or send over the HTML to end the table.
   */
  public void sortAndPrint(String sArg, Writer w) throws Exception  {
    doSort(sArg, w);
  }

  private ArrayList doSort(String sortMe, Writer w) throws Exception {
    /**
     *  returns an ArrayList of Strings reflecting the sorted table, one row
     *  per string, or null when the table has no rows.
     */
    HTMLStrTokenizer t = new HTMLStrTokenizer(sortMe,
                                              "<tr",
                                              "</tr>",
                                              retainDelims,
                                              ignoreDelimCase);
    ArrayList tableAsStrArray = null;

    // Each element is one row, from "<tr" through "</tr>", in source order.
    tableRows = t.getTokenVector();
    t.getTokenCount();

     if(DEBUG) {
       debugPrintRows();
     }

     getColumnValues();
     // Arrays.sort on objects is stable, so rows with equal values keep their source order.
     shortHand = sortVec(shortHand);

    // For a table with no rows nothing is written and null is returned. genSortedTable reads
    // position 0, so it must not run on an empty array.
    if (shortHand.length > 0) {
       if(sortAscending == false) {
         // Descending order reverses the ascending result. Equal values therefore also appear in
         // reverse source order, and nulls move to the end.
         reverseShortHandArray();
       }
       tableAsStrArray = genSortedTable(w);
    }
    return tableAsStrArray;
  }

  /**
   * Takes its argument as a sorted position, not an original row index.
   */
  private String getCategory(int i) { // -----------------getCategory
     Object o = shortHand[i].getVal();
     if (o != null) {
       return o.toString().trim();
     } else {
       return null;
     }
  }

  /**
   * Takes the original row index, since subTotalVals is filled in source order. A blank cell
   * counts as 0.
   */
  private double getSubTotalVal(int i) { //  --------------getSubTotalVal
    Currency c = subTotalVals[i];
    if(c != null) {
      return c.getAmount();
    } else {
      return 0;
    }
  }

  private boolean categoriesSame(String cat1, String cat2) {
/* ------------------------------------------------------categoriesSame
 *""null is null"" is treated as true for sub total purposes.
 */
    if(cat1 == null) {
      return  (cat2 == null);
    }

    if(cat2== null) {
      return false;
    }
    return cat1.equals(cat2);
  }

  private ArrayList genSortedTable(Writer w) throws IOException { //------------------genSortedTable
    boolean directReturn = false;

    ArrayList returnList = new ArrayList();

    if(w != null) {
      directReturn = true;
    }

    double subTotal = (double) 0;
    // Seeding with the first row's category keeps a subtotal row from being written before the
    // first row.
    String lastCategory = getCategory(0);
    Currency theTotal   = null;
    String category = null;
    int lastColumnNumber = getColumnCount() - 1;
    String sBrowser = null;

    int rws = tableRows.size();
    int ishortHand = 0;

    String sRow = null;
    int realIndex = 0;

    for(int  z = 0; z < rws; z++) {

      // z is the sorted position; realIndex maps back to the row text and its subtotal amount.
      realIndex = shortHand[z].getIndex();
      sRow = (String) tableRows.elementAt(realIndex);

      if(doSubTotal) {
        category = getCategory(z);
        double amt = getSubTotalVal(realIndex);

        // On a change, the previous group's total is written before the current row, and the
        // running total restarts with this row's amount. Categories A,A,B with amounts 1,2,5 give
        // A, A, subtotal 3, B, subtotal 5.
        if(categoriesSame(category, lastCategory) == false) {
          if(directReturn) {
            w.write(subTotalRowStr(subTotal));
            w.write("\n");
            // Flushing after each line lets a servlet client see rows as they are produced.
            w.flush();
          } else {
            returnList.add(subTotalRowStr(subTotal));
          }
          lastCategory = category;
          subTotal     = amt;
        } else {
           subTotal += amt;
        }
      }

      if(directReturn) {
        w.write(sRow);
        w.write("\n");
        w.flush();
      } else {
        returnList.add(sRow);
      }
    }

    // The last group's subtotal is always written after the final row.
    if(doSubTotal) {
      if(directReturn) {
        w.write(subTotalRowStr((double) subTotal));
        w.write("\n");
        w.flush();
      } else {
        returnList.add(subTotalRowStr((double) subTotal));
      }
    }
    // When a Writer is given, rows go to it and this list stays empty.
    return returnList;
  }

  private ArrayEle[] sortVec(ArrayEle[] shortHandArg) throws ClassCastException,
                                           ClassNotFoundException,
                                           NoSuchMethodException
                                           {  //----------------------sortVec
    Arrays.sort(shortHandArg, new TableComp(sortDataTypeStr));
    return shortHandArg;
  }

  private String subTotalRowStr(double tot) { // ------------subTotalRowStr
    StringBuffer b = new StringBuffer();
    // The label spans all but the last cell and the amount sits in the last one, e.g. a column
    // count of 6 gives colspan 5.
    int lastBit   = columnCount - 1;
    Currency c    = new Currency(tot);
    String s      = c.precision2Format();

    b.append("<tr bgcolor=");
    b.append(subTotalBGColor);
    b.append("><td colspan='");
    b.append(lastBit);
    b.append("'>");

    b.append("<font size=");
    b.append(subTotalFontSize);
    b.append(">");
    b.append("Subtotal");
    b.append("</font>");

    b.append("</td>");

    b.append("<td align=right>");
    b.append("<font size=");
    b.append(subTotalFontSize);
    b.append(">");
    b.append(s);
    b.append("</font>");

    b.append("</td>");
    b.append("</tr>");

    return b.toString();
  }

  private void reverseShortHandArray() { // ---------------reverseShortHandArray
     int len = shortHand.length;
     ArrayEle[] newShortHand = new ArrayEle[len];

     for(int i = 0; i < len; i++) {
       int fromIndex = len - 1 - i;
       newShortHand[i] = shortHand[fromIndex];
     }

     shortHand = newShortHand;
  }

  /**
   * Cells are split with the same tokenizer on td tags. sortColumn and subTotalColumn index that
   * cell list, so a row with fewer cells makes elementAt throw ArrayIndexOutOfBoundsException.
   */
  private void getColumnValues() throws Exception { // ----------------getColumnValues
     String sRow = null;
     String sTD  = null;
     int rs = tableRows.size();
     shortHand = new ArrayEle[rs];
     if (doSubTotal) {
        subTotalVals = new Currency[rs];
      }

     for(int x = 0; x < rs; x++) {
        sRow = (String) tableRows.elementAt(x);
        Vector v = (new HTMLStrTokenizer(sRow,
                                         "<td",
                                         "</td>",
                                         retainDelims,
                                         ignoreDelimCase)).getTokenVector();

        sTD = (String) v.elementAt(sortColumn);
        sTD = stripAllHTML(sTD);
        sTD = sTD.trim();

        // The original index x is stored so the sorted array can be mapped back to tableRows.
        shortHand[x] = new ArrayEle(x, TableComp.stringToObject(sTD,
                                                             sortDataTypeStr,
                                                             sortDataType,
                                                             dateSep));
        if(doSubTotal) {
           sTD = (String) v.elementAt(subTotalColumn);
           sTD = stripAllHTML(sTD);
           sTD = sTD.trim();
           // The subtotal cell is always read as currency (type "C", code 80), whatever the sort
           // type. A blank cell stores null.
           subTotalVals[x] = (Currency) TableComp.stringToObject(sTD,
                                                               "C",
                                                               80,
                                                               dateSep);
        }
     }

     if(DEBUG) {
       debugPrintColValues();
       if(doSubTotal) {
         debugPrintSubTotalVals();
       }
     }
  }

  /**
   * Matches "&nbsp;" in any case by searching a lower-cased copy but cutting the original text, so
   * the rest keeps its case. Each match becomes one space, e.g. "1&NBSP;000" gives "1 000".
   */
  private static String replaceNBSP(String sArg) {

     String sTmp = sArg.toLowerCase();
     String sRep = "&nbsp;";
     int iInx = 0;

     StringBuffer b = new StringBuffer();
     iInx = sTmp.indexOf(sRep, iInx);

     while (iInx != -1) {
      b = b.append(sArg.substring(0, iInx));
      b.append(" ");
      iInx += sRep.length();
      sArg = sArg.substring(iInx);
      sTmp = sTmp.substring(iInx);
      iInx = 0;
      iInx = sTmp.indexOf(sRep, iInx);
    }

    b.append(sArg);
    return b.toString();
  }

  /**
   * Removes each "<...>" span, e.g. "<b>12</b>&nbsp;" gives "12 ". Stops when the first ">" does
   * not come after the first "<", leaving the rest as is.
   */
  private static String stripAllHTML(String sTD) {
      /*
       * strip html that lies within this cell.  
       */
      boolean boolVal = true;
      int iStart = 0;

      while ((iStart = sTD.indexOf("<")) != -1 && boolVal) {
        int iEnd = sTD.indexOf(">");
        if (iEnd > iStart) {
          sTD = sTD.substring(0, iStart) + sTD.substring(iEnd + 1);
        } else {
          boolVal = false;
        }
      }

      return replaceNBSP(sTD);
  }

   private void debugPrintRows() { // ----------------------------debugPrintRows
        int sz = tableRows.size();
        for(int i = 0; i < sz; i++) {
          System.out.println("row[" + i + "] = " + tableRows.get(i));
        }
   }

   private void debugPrintColValues() { // ---------------------------debugPrintColValues

      int sz = shortHand.length;
      if(DEBUG) {
        for(int i = 0; i < sz; i++) {
          System.out.println("shortHand[" + i + "] = " +
                              shortHand[i].getVal());
        }
      }
   }

   private void debugPrintSubTotalVals() { // ---------------------------debugPrintSubTotalVals
      int sz = subTotalVals.length;
      if(sz > 0) {
        for(int i = 0; i < sz; i++) {
          System.out.println("subTotalVal[" + i + "] = " + subTotalVals[i]);
        }
      }
   }

}
