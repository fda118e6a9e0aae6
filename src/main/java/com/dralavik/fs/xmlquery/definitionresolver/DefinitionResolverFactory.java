/*
 * Parses a query definition from a character reader into a DOM tree, with comment nodes left out,
 * and wraps the document in a SimpleDOM for tag and attribute lookups.
 */
package com.dralavik.fs.xmlquery.definitionresolver;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * Reads a query definition document.
 */
public class DefinitionResolverFactory {

	public static SimpleDOM createQuery(Reader definitionReader) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return new SimpleDOM(builder.parse(new InputSource(definitionReader)));
	}
}
