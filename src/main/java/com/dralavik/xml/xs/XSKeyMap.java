package com.dralavik.xml.xs;

import org.w3c.dom.Node;

/**
 * Builds index key names of the form "edx-<name>-page-key" or "edx-<name>-sort-key". The Node
 * overloads use node.toString(), whose text depends on the DOM implementation.
 */
class XSKeyMap {

	/**
	 * creates a page group indexing key based on the node's string form.
	 *
	 * @param node
	 */
	String mkPageKey(Node node) {
		return mkPageKey(node.toString());
	}

	/**
	 * creates a page group indexing key based on the a group name string.
	 *
	 * @param name
	 */
	String mkPageKey(String name) {
		 // Example: name "total" gives "edx-total-page-key".
		 return new StringBuffer()
	            .append("edx")
	            .append("-")
	            .append(name)
	            .append("-page-key")
	            .toString();

	}

	/**
	 * creates a sort order indexed key based on the node's string form.
	 *
	 * @param node
	 */

	String mkSortKey(Node node) {
		return mkSortKey(node.toString());
	}

	/**
	 * creates a sort order indexed key based on the sort group name.
	 *
	 * @param name
	 */

	String mkSortKey(String name) {
		return new StringBuffer()
				.append("edx")
				.append("-")
				.append(name)
				.append("-sort-key")
				.toString();
	}

}
