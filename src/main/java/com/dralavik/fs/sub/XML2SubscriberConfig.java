/*
 * Parses an XML class path resource into SubscriberConfig objects using a SAX reader and an
 * XML2SubscriberConfigHandler. The handler collects the configurations and records recoverable
 * parse errors. The result is returned only if no such error was recorded.
 */
package com.dralavik.fs.sub;

import java.io.InputStream;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class XML2SubscriberConfig {

  private static final boolean DEBUG = 
		Boolean.getBoolean("com.dralavik.fs.sub.debug");
		
  private void print (String s) {
     if (DEBUG)
        System.out.println (getClass().getName() + " => " + s);
  }
  
  private static final String DEFAULT_PARSER = "org.apache.xerces.parsers.SAXParser";
  
  public static final String XMLPARSER = "com.dralavik.xml.sax.parser";
  
  /**
   * The parser class name comes from the com.dralavik.xml.sax.parser system property. When that
   * property is unset, the Xerces SAX parser is used.
   */
  private String getParser() {
    String parser = System.getProperty ("com.dralavik.xml.sax.parser");
    
    if (parser == null)
      parser = DEFAULT_PARSER;
      
    return parser;
  }
  
  public SubscriberConfig[] getSubscriberConfigArray(String xmlFileName)
      throws Exception
  {
     // PARSING
     XMLReader myReader = null;
     try {
        // Create the parser
        myReader = XMLReaderFactory.createXMLReader(getParser());
        print("Creating an instance of " + myReader.getClass().getName());

     }
     catch (Exception xmlRdrExcp) {
        throw xmlRdrExcp;
     }

     // The input file is loaded as a class path resource

     print("File name : " + xmlFileName);
     InputStream xmlIS = this.getClass().getClassLoader().getResourceAsStream (xmlFileName);
     // Create the handler
     print("Creating the sax handler");
     XML2SubscriberConfigHandler my_handler = new XML2SubscriberConfigHandler();

     myReader.setContentHandler(my_handler);
     myReader.setErrorHandler(my_handler);

     // Parse
     print("parsing");
     myReader.parse(new InputSource(xmlIS));

     // Recoverable errors do not stop parsing, so each one is logged first. The failure is raised
     // here only after the whole document has been read.
     if (my_handler.errorsFound()) {
        throw new Exception ("Errors found while parsing the subscriber config XML.");
     }
     else {
        return my_handler.getSubscriberConfigArray().getArray();
     }
  }
}
