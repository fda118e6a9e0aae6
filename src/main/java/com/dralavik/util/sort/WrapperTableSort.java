package com.dralavik.util.sort;

import java.io.Writer;

/**
 * Copies pageContent to response and replaces the row region of each edx_table with its sorted
 * form. Everything else is written unchanged and in the same order.
 */
public class WrapperTableSort {

	/**
	 * Sort the table within a XDOC_CONTENT.
	 */
    public static void sortDoc(
            String pageContent, 
            SortParams sp, 
            Writer response,
            boolean ignoreCase, 
            boolean uniqueTable) 
	throws Exception {
		
		// Without sort params nothing is written, not even the unsorted page.
		if (sp == null) return; 
	
		TableSort tableSort = new TableSort(sp);
        String uniqueTableName = sp.getTableName();
        boolean foundUniqueTable = false;
		tableSort.setIgnoreDelimCase(ignoreCase);
		int pos = 0;
		int beginPos, nextDelim;
		int curPos;
		int rowBeginPos;
		int tableEndPos;

        String tagTableBegin = "<edx_table";
		int tagTableBeginLength = tagTableBegin.length();
        String tagTableEnd = "</edx_table>";
		
		
		// find the region in pageContent to sort,
        // and print the head of the whole Document
		while ((beginPos = (pageContent.indexOf(tagTableBegin, pos))) != -1) {
            nextDelim = pageContent.indexOf(">", beginPos + tagTableBeginLength);
            int tableIdBegin = beginPos + tagTableBeginLength;
			String tableId = Constants.getTableId(pageContent, 
									tableIdBegin, nextDelim);
			curPos = nextDelim +1;
            tableEndPos = pageContent.indexOf(tagTableEnd, curPos);
            // The row search starts at the end of the opening tag and stops at the closing tag.
            rowBeginPos = locateNextRowBegin(pageContent, nextDelim, tableEndPos);

			if (rowBeginPos == -1)  { // no row begin found
				// print the rest to the regular output
				response.write(pageContent.substring(pos));
				response.flush();
                System.out.println("WrapperTableSort: Queer input data: " + pageContent);
                // Returning here leaves any later tables unprocessed and skips the missing-table
                // message.
                return;
			} else { // row begin found
				// print everything up to the first row
				response.write(pageContent.substring(pos, rowBeginPos));
				response.flush();
				// when only the named table is sorted and this is another one, print it unsorted, else sort it
                if (uniqueTable && (! tableId.equals(uniqueTableName))) {
                    response.write(pageContent.substring(rowBeginPos, tableEndPos));
                    response.flush();
                } else {
                    // This is also set for every table when uniqueTable is false.
                    foundUniqueTable = true;
                    // the rows end with the last </tr>; what follows is written back as it is
                    int rowsEndPos = pageContent.toLowerCase().lastIndexOf("</tr>", tableEndPos) + "</tr>".length();
                    // Example: if the last </tr> starts at index 120, rowsEndPos is 125, so that
                    // tag belongs to the sorted region.
                    try {
                        tableSort.sortAndPrint(
                                pageContent.substring(rowBeginPos, rowsEndPos), 
                                response);
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("WrapperTableSort: error while sorting: " + e.getMessage());
                        // On failure the rows are written back unsorted, so the table still
                        // appears.
                        response.write(pageContent.substring(rowBeginPos, rowsEndPos));
                    }
                    response.write(pageContent.substring(rowsEndPos, tableEndPos));
                    response.flush();
                }
			}
			// The closing tag is left for the next write, which starts at pos.
			pos = tableEndPos;
		}
		// print the rest
		response.write(pageContent.substring(pos));
		response.flush();
        // This is also printed when the page holds no edx_table at all.
        if (! foundUniqueTable)
            System.out.println("Table named in sortParams does not exist in page");
	}

	/**
	 * Find <TR , return -1 if none is found, or if endPos is reached.
	 */
	private static int locateNextRowBegin(String pageContent, int startPos, int endPos) {
		int pos = -1;
		try {
			int curPos = startPos;
			// If no closing tag was found, endPos is -1, so the loop never runs and -1 is
			// returned.
			endPos = Math.min(pageContent.length(), endPos);
			int nextDelim;
			while (curPos < endPos) {
				nextDelim = pageContent.indexOf("<", curPos);
				// If no "<" remains, indexOf gives -1 and substring throws; the catch then turns
				// that into -1.
				if (pageContent.substring(nextDelim, nextDelim + 3).equalsIgnoreCase("<TR")) {
					return nextDelim;
				}
				curPos = nextDelim + 1;
			}
		} catch (Exception e) {}
		return pos;
	}
	
	
}
