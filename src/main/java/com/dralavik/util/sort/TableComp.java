/*
 * Orders ArrayEle wrappers by the typed value each holds, and builds those values from table cell
 * text. TableSort calls stringToObject for each row's sort cell, wraps the result with the row
 * index in an ArrayEle, then sorts with a TableComp made from the same data-type string. The value
 * class chosen in stringToObject therefore has to be the one compare casts to for that type. The
 * type string is turned into an int once in the constructor; the string itself is kept for the
 * extension path, which looks sortables up by name.
 */
package com.dralavik.util.sort;

import java.util.Comparator;

class TableComp implements Comparator {


    private int    sortType;
    /**
     * Kept because the -1 case passes the type name, not the number, to ExtendSortables.
     */
    private String sortTypeStr = null;

    public TableComp(String typeStr) {
        sortType = Constants.sortDataTypeInt(typeStr);
        sortTypeStr = typeStr;
    }

    public int compare(Object o1, Object o2) throws ClassCastException {
      Object v1;
      Object v2;

      try {
        v1 = ((ArrayEle) o1).getVal(); //  <------------------v1
        v2 = ((ArrayEle) o2).getVal(); //    <----------------v2

        // Null values, which stringToObject returns for blank cells, compare below every non-null
        // value and equal to each other; TableSort reverses the sorted array for descending order,
        // so there they end up last.
        if(v1 == null) {
          return (v2 == null) ? 0 : -1;        // nulls go at top of table
        }

        if(v2 == null) {
          return 1;         // nulls go at top of table
        }

        // Each case casts both values to one class, so a value built for a different type fails
        // the cast and surfaces as a ClassCastException.
        switch(sortType) {
          case 0  : // <--------------------------- INT
            return ((Integer)v1).compareTo((Integer) v2);

          case 1  : // <--------------------------- DOUBLE
            return ((Double)v1).compareTo((Double) v2);

          case 20 : // <--------------------------- ALPHA
            return ((String)v1).compareToIgnoreCase((String) v2);

          case 21 : // <---------------------------CASE_ALPHA
            return ((String)v1).compareTo((String) v2);

          case 80 : // <--------------------------- CURRENCY
            return ((Currency)v1).compareTo((Currency) v2);

          case 81 : // <--------------------------- DOLLAR
            return ((Dollar)v1).compareTo((Dollar) v2);

          case 90 : // <--------------------------- PHONENUM
            return ((PhoneNumber)v1).compareTo((PhoneNumber) v2);

          case 82 : // <--------------------------- PERCENT
            return ((Percent)v1).compareTo((Percent) v2);

          case 3  : // <--------------------------- LONG
            return ((Long)v1).compareTo((Long) v2);

          // The five time cases differ only in how their values were parsed; all compare through
          // Time24.compareTo by hours, then minutes, then seconds.
          case 30 :// <--------------------------- A.M./P.M.
            return ((Time24)v1).compareTo( (Time24) v2);

          case 31 :// <--------------------------- HH
            return ((Time24)v1).compareTo( (Time24) v2);

          case 32 :// <--------------------------- HH:MM
            return ((Time24)v1).compareTo( (Time24) v2);

          case 33 : // <--------------------------- HH:MM:SS
            return ((Time24)v1).compareTo( (Time24) v2);

          case 34 :// <--------------------------- MM:SS
            return ((Time24)v1).compareTo( (Time24) v2);

          case 71 : //<--------------------------Date(yyyySsMMsDD)
            return ((DateStr)v1).compareTo( (DateStr) v2);

          case 72 :  //<------------------------------Date(MMsDD)
            return ((DateStr)v1).compareTo( (DateStr) v2);

          case 73 : //<---------------------------Date(DDsMMsYYYY)
            return ((DateStr)v1).compareTo( (DateStr) v2);

          case 74 :  //<--------------------------Date(MMsDDsYY)
            return ((DateStr)v1).compareTo( (DateStr) v2);

          case 75 :  //<-----------------------Date(MMsDDsYYYY)
            return ((DateStr)v1).compareTo( (DateStr) v2);

        //  extendable Sort user can add their own classes

          case -1 :
            try {
              return ExtendSortables.compare(sortTypeStr, v1, v2);
            } catch (ClassCastException e) {
              throw e;
            } catch (Exception e) {
              throw new ClassCastException("TableComp: Either  " +
                "unregistered sortable object or object types in consistent" +
                "\n" + e.getMessage());
            }

          default:
            throw new ClassCastException("TableComp: Unknown object type");

       }
      } catch (Exception e) {
          throw  new ClassCastException(e.getMessage());
      }
    }


    /**
     * Turns one cell's text into the object compare expects for dataType, with dataStr used for
     * the extension lookup and the error message. TableSort also calls it with "C" and 80 to read
     * subtotal cells, casting the result to Currency.
     */
    static public Object stringToObject(String s,
                                        String dataStr,
                                        int dataType,
                                        String dateSep
                                        ) throws Exception {

      if(s == null) {
        return null;
      }

      // Trimming first means a cell holding only spaces becomes null rather than a parse error.
      s = s.trim();
      if(s.length() == 0 ) {
        return null;
      }

      // Only the date types use the separator; "/" is used when none was supplied.
      if(dateSep == null) {
        dateSep = "/";
      }

      switch (dataType) {
        case Constants.T_INTEGER:     // <------------------------------INT
          // Non-numeric text throws NumberFormatException here, which propagates out of
          // TableSort's column reading and stops the sort.
          return new Integer (s);

        case Constants.T_DOUBLE:  // <---------------------------- DOUBLE
          return new Double (s);

        case Constants.T_STRING:   // <------------------------------ALPHA
          return s;

        case Constants.T_STRINGSENS:  // <--------------------------CASE_ALPHA
          return s;

        case Constants.T_DOLLAR:     // <------------------------------DOLLAR
          return new Dollar(s);

        case Constants.T_PERCENT:    // <---------------------------- PERCENT
          return new Percent(s);

        case Constants.T_LONG:  // <------------------------------ LONG
          return  new Long (s);

        case Constants.T_CURRENCY:     // <------------------------------CURRENCY
          return  new Currency (s);

        case Constants.T_TimeAMPM:// <----------------------------- A.M./P.M.
          return  new TimeAMPM (s);

        case Constants.T_TimeHH:// <------------------------------- HH
          return new TimeHH (s);

        case Constants.T_TimeHHMM:// <----------------------------- HH:MM
          return new TimeHHMM (s);

        case Constants.T_TimeHHMMSS:// <--------------------------- HH:MM:SS
          return new TimeHHMMSS (s);

        case Constants.T_TimeMMSS:// <----------------------------MM:SS
          return new TimeMMSS (s);

        case Constants.T_PHONE: //<--------------------------- PHONENUM
          return new PhoneNumber (s);

        case Constants.T_DATEYYYYMMDD: //<-------------------------------Date(yyyySsMMsDD)
             return new DateYYYYMMDD(s, dateSep);
        case Constants.T_DATEMMDD: // <------------------------------Date(MMsDD)
             return new DateMMDD(s, dateSep);
        case Constants.T_DATEDDMMYYYY: // <---------------------------Date(DDsMMsYYYY)
             return new DateDDMMYYYY(s, dateSep);
        case Constants.T_DATEMMDDYY: // <----------------------------Date(MMsDDsYY)
             return new DateMMDDYY(s, dateSep);
        case Constants.T_DATEMMDDYYYY: // <--------------------------Date(MMsDDsYYYY)
             //  Yes only the YY portion in the next constant, because it really
             //  doesn't matter, we want to read in the same string either as a
             //  YY or a YYYY and this is it.
             return new DateMMDDYY(s, dateSep);

        //  extendable Sort user can add their own classes

        case -1 :
          // The extension instance is created from the type name and the trimmed text.
          return ExtendSortables.newInstance(dataStr, s);

        default:
          throw new Exception("Unknown Sort Data Type: " + dataStr);
      }
    }
  }
