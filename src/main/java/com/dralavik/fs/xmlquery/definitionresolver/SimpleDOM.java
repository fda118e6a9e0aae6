package com.dralavik.fs.xmlquery.definitionresolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A simple view of a query definition document: the text of the first
 * element with a tag, an attribute of it, or all elements with a tag.
 */
public class SimpleDOM {

	private Document document = null;

	public SimpleDOM(Document document) {
		if (document == null)
			throw new IllegalArgumentException("Document is null");
		this.document = document;
	}

	private Element getFirst(String tag) {
		return (Element) document.getElementsByTagName(tag).item(0);
	}

	/** Returns the text of the first element named tag, or null. */
	public String getTagValue(String tag) {
		Element element = getFirst(tag);
		if (element == null)
			return null;
		StringBuffer value = new StringBuffer();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				value.append(child.getNodeValue());
		}
		return value.toString().trim();
	}

	/** Returns an attribute of the first element named tag, or null. */
	public String getAttributeValue(String tag, String attr) {
		Element element = getFirst(tag);
		if (element == null || !element.hasAttribute(attr))
			return null;
		return element.getAttribute(attr);
	}

	/** Returns every element named tag. */
	public NodeList getNodeList(String tag) {
		return document.getElementsByTagName(tag);
	}
}
