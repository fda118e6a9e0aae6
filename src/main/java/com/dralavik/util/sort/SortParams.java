/*
 * Parses a pipe-delimited sort specification into table name, sort column, data type, sort order
 * and, optionally, a column count and subtotal column, which TableSort reads through the getters
 * when it is built. The constructor splits the string, rejects too few pieces and cross-checks the
 * column numbers in the longer form. The subtotal colour and font size are not in the string; they
 * keep their defaults unless the setters run before TableSort copies them.
 */
package com.dralavik.util.sort;

import java.util.Vector;

public class SortParams {

  public static final String DELIM = "|";
  /**
   * Fewer pieces than this throws; more pieces switch on the form carrying columnCount and
   * subTotalColumn.
   */
  public static final int MINPARAMS = 4;

  String tableName         = null;
  /**
   * The -1 defaults in columnCount and subTotalColumn remain when the short form is given, and
   * TableSort treats a negative subTotalColumn as no subtotal.
   */
  int    sortColumnNum     = -1;
  String sortDataType      = null;
  String sortOrder         = "a";
  int    columnCount       = -1;
  int    subTotalColumn    = -1;
  String subTotalBGColor   = "yellow";
  int    subTotalFontSize  = 2;

  /**
   *  tableName|sortColumnNum|sortDataType|sortOrder
   *
   *  or, with a sub total:
   *
   *  tableName|sortColumnNum|sortDataType|columnCount|subTotalColumn|sortOrder
   *
   *  The sort order is always the last param.
   *
   *Example:
   *
   *table1|4|C|6|5|a
   *This says the data is in table1, column 4 (zero relative) and it contains
   *   currency and you want to sort it in ascending order, there are six columns
   *   and you want a sub total of the currency in column 5 (zero relative)
   */
  public SortParams(String s) throws Exception {
    Vector tokens = new Vector();
    int indx = 0;
    int lastIndx = 0;
    int lastTok = 1;
    int nChar = DELIM.length();

    while((indx = s.indexOf(DELIM, lastIndx)) != -1 && lastTok != 0) {
      tokens.addElement(s.substring(lastIndx, indx));
      lastIndx = indx + nChar;
    }
    // Text after the last delimiter is always added as a final piece, so the piece count is the
    // delimiter count plus one, empty pieces included.
    tokens.addElement(s.substring(lastIndx));

    int tokSz = tokens.size();
    if (tokSz < MINPARAMS) {
      throw new Exception("SortParams: " + "insufficient params: " + s);
    }

    tableName      = (String) tokens.get(0);
    sortColumnNum  = Integer.parseInt((String) tokens.get(1));
    sortDataType   = (String) tokens.get(2);
    // Sort order always comes from the last piece, so in "table1|4|C|6|5|a" it is "a" while pieces
    // 3 and 4 give columnCount 6 and subTotalColumn 5.
    sortOrder      = (String) tokens.get(tokSz-1);

    if(tokSz > MINPARAMS) {
      columnCount    = Integer.parseInt((String) tokens.get(3));
      subTotalColumn = Integer.parseInt((String) tokens.get(4));

      // Column numbers are zero based, so with 6 columns the values 4 and 5 pass and 6 would be
      // rejected.
      if(sortColumnNum >= columnCount || subTotalColumn >= columnCount) {
        throw new Exception("SortParams: " +
          "column numbers inconsistent: " + s);
      }
    }
  }

  public String getTableName() {
    return tableName;
  }

  public int getSortColumnNum() {
    return sortColumnNum;
  }

  public String getSortDataType() {
    return sortDataType;
  }

  public String getSortOrder() {
    return sortOrder;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public int getSubTotalColumn() {
    return subTotalColumn;
  }

  public String getSubTotalBGColor() {
    return subTotalBGColor;
  }

  public int getSubTotalFontSize() {
    return subTotalFontSize;
  }

  public void setSubTotalFontSize(int i) {
    subTotalFontSize = i;
  }

  public void setSubTotalBGColor(String s) {
    subTotalBGColor = s;
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    b.append("<< SortParams\n");
    b.append(" (tableName = ").append(getTableName()).append(")\n");
    b.append(" (sortColumnNum = ").append(getSortColumnNum()).append(")\n");
    b.append(" (sortDataType = ").append(getSortDataType()).append(")\n");
    b.append(" ( sortOrder = ").append(getSortOrder()).append(")\n");
    b.append(" ( columnCount = ").append(getColumnCount()).append(")\n");
    b.append(" ( subTotalColumn = ").append(getSubTotalColumn()).append(")\n");
    b.append(" ( subTotalBGColor = ").append(getSubTotalBGColor()).append(")\n");
    b.append(" ( subTotalFontSize = ").append(getSubTotalFontSize()).append(")");
    b.append(">>");

    return b.toString();
  }
}
