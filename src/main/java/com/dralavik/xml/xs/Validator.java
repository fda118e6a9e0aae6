/*
 * Preparses a W3C XML Schema into a Xerces grammar pool and builds a validating parser
 * configuration that shares that pool and symbol table. markup then parses an instance document
 * with a MarkupGenerator as document handler, writing its output to a stream or file; the file
 * variant also writes a companion ".attributes" file listing the indexes the generator collected.
 * The constructor must run before markup, and getEdxIndexes reads from the generator of the latest
 * markup call. Failures surface as plain Exception carrying only the original message.
 */
package com.dralavik.xml.xs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.xerces.parsers.StandardParserConfiguration;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.SymbolTable;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParserConfiguration;

public class Validator {
  public Validator(String schemaFile) throws Exception {
    // One symbol table serves both preparser and parser, so names interned while preparsing match
    // those seen at parse time; BIG_PRIME sets its size.
    SymbolTable symbolTable = 
      new SymbolTable(BIG_PRIME);
    XMLGrammarPreparser preparser = new XMLGrammarPreparser(symbolTable);
    XMLGrammarPoolImpl grammarPool = new XMLGrammarPoolImpl();
    // Only the schema grammar type is registered; the null loader selects the default one.
    preparser.registerPreparser("http://www.w3.org/2001/XMLSchema", null); 
    preparser.setProperty(GRAMMAR_POOL, grammarPool);
    preparser.setFeature(NAMESPACES_FEATURE_ID, true);
    preparser.setFeature(VALIDATION_FEATURE_ID, true);
    preparser.setFeature(SCHEMA_VALIDATION_FEATURE_ID, true);
    preparser.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, true);
    try {
      // An IOException is rethrown as Exception with its message only.
      preparser.preparseGrammar("http://www.w3.org/2001/XMLSchema", 
        new XMLInputSource(null, schemaFile, null));
    }
    catch(IOException e) {
      throw new Exception(e.getMessage());
    }
    // The configuration gets the same symbol table and grammar pool, so instance parsing validates
    // against the preparsed schema.
    if (parserConfiguration == null) {
      parserConfiguration = new StandardParserConfiguration(symbolTable, 
        grammarPool);
    }
    else {
      parserConfiguration.setProperty(SYMBOL_TABLE, symbolTable);
      parserConfiguration.setProperty(GRAMMAR_POOL, grammarPool);
    }
    try {
      parserConfiguration.setFeature(NAMESPACES_FEATURE_ID, true);
      parserConfiguration.setFeature(VALIDATION_FEATURE_ID, true);
      parserConfiguration.setFeature(SCHEMA_VALIDATION_FEATURE_ID, true);
      parserConfiguration.setFeature(SCHEMA_FULL_CHECKING_FEATURE_ID, 
        DEFAULT_SCHEMA_FULL_CHECKING);
    }
    catch(Exception e) {
      throw e;
    }
  }

  public void markup(String schemalessXML, String ivn, String schemaFile, 
    String edXsd, OutputStream os) throws Exception {
    try {
      // A new generator per call, stored in the field so getEdxIndexes can reach it afterwards.
      writer = new MarkupGenerator(this.parserConfiguration, ivn);
      writer.setOutput(os, "UTF8");
      writer.setSchemas(schemaFile, edXsd);
      this.parserConfiguration.setDocumentHandler(writer);
      this.parserConfiguration.parse(new XMLInputSource(null, schemalessXML, 
        null));
      // Errors the generator recorded during parsing are only turned into an exception after parse
      // returns.
      if (writer.getEdxMarupError()) {
        throw new Exception(writer.getEdxMarkupErrorMsg());
      }
    }
    catch(UnsupportedEncodingException e) {
      throw new Exception(e.getMessage());
    }
    catch(Exception e) {
      // This also rewraps the generator's own error exception; the message is kept but the type
      // and stack trace are lost.
      throw new Exception(e.getMessage());
    }
  }

  public void markup(String schemalessXML, String ivn, String schemaFile, 
    String edXsd, String resultFile) throws Exception {
    try {
      //metadata generator
      writer = new MarkupGenerator(this.parserConfiguration, ivn);
      String result = resultFile;
      //create a marked up result
      int index = schemalessXML.lastIndexOf(File.separator);
      String docid = schemalessXML.substring(index + 1, 
        schemalessXML.length());
      // The result file is created if missing; FileOutputStream truncates an existing one.
      File file = new File(result);
      if (!file.exists()) {
        if (!file.createNewFile()) {
          throw new Exception("Unable to create a new file " + 
            file.getName());
        }
      }
      FileOutputStream fos = new FileOutputStream(file);
      writer.setOutput(fos, "UTF8");
      writer.setSchemas(schemaFile, edXsd);
      this.parserConfiguration.setDocumentHandler(writer);
      this.parserConfiguration.parse(new XMLInputSource(null, schemalessXML, 
        null));
      // Closed before the error check, so a document flagged as failing still leaves the output
      // written so far.
      fos.close();
      if (writer.getEdxMarupError()) {
        throw new Exception(writer.getEdxMarkupErrorMsg());
      }
      //store the meta data in a file
      String s = "";
      // Each index becomes "INDEX
      // name=..|type=..|domain=..|domain_uri=..|key_selector=..|key_selector_uri=..;" appended
      // with no line breaks.
      for (Enumeration e = getEdxIndexes(); e.hasMoreElements();) {
        EdxAttribute edxAtt = (EdxAttribute) e.nextElement(); 
        s = s + "INDEX name=" + edxAtt.getName()+ "|type=" + edxAtt.getType();
        s = s + "|domain=" + edxAtt.getDomain() + "|domain_uri=" + edxAtt.getDomainURI();
        s = s + "|key_selector=" + edxAtt.getKeySelector() + "|key_selector_uri=" + 
                                      edxAtt.getKeySelectorURI() + ";";
      }
      fos = new FileOutputStream(result + ".attributes");
      // getBytes uses the platform default charset, unlike the UTF8 markup output.
      fos.write(s.getBytes());
      fos.close();
    }
    catch(UnsupportedEncodingException e) {
      throw new Exception(e.getMessage());
    }
    catch(IOException e) {
      // I/O failures are printed before being rewrapped.
      e.printStackTrace();
      throw new Exception(e.getMessage());
    }
    catch(Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  /**
   * Requires an earlier markup call, which is where writer is set.
   */
  public Enumeration getEdxIndexes() {
    return this.writer.getEdxIndexes().elements();
  }

  public static final String SYMBOL_TABLE = "http://apache.org/xml/properties/internal/symbol-table";
  public static final String GRAMMAR_POOL = "http://apache.org/xml/properties/internal/grammar-pool";
  protected static final String NAMESPACES_FEATURE_ID = "http://xml.org/sax/features/namespaces";
  protected static final String VALIDATION_FEATURE_ID = "http://xml.org/sax/features/validation";
  protected static final String SCHEMA_VALIDATION_FEATURE_ID = "http://apache.org/xml/features/validation/schema";
  protected static final String SCHEMA_FULL_CHECKING_FEATURE_ID = "http://apache.org/xml/features/validation/schema-full-checking";
  public static final int BIG_PRIME = 2039;
  protected static final boolean DEFAULT_SCHEMA_FULL_CHECKING = true;
  Vector edxAttributes;
  MarkupGenerator writer;
  private XMLParserConfiguration parserConfiguration = null;

  private static void usage() {
    System.err.println("usage: Validator <xml-data> <ivn> <schema> <edx.xsd> <out-file>");
    System.exit(-1);
  }

  public static void main(String[] args) {
    // usage exits with status -1.
    if (args.length < 5) {
      usage();
    }
    String schemalessXML = args[0];
    String ivn = args[1];
    String schemaFile = args[2];
    String edXsd = args[3];
    String resultFile = args[4];
    
    try {
      Validator val = new Validator(schemaFile);
      val.markup(schemalessXML, ivn, schemaFile, edXsd, resultFile);
    }
    catch(Exception e) {
      // Every failure, including I/O errors, is reported with this same prefix; the exit status is
      // 0 either way.
      System.out.println("ERROR Instance does not match the schema: " + e.getMessage());
    }
    System.exit(0);
  }
}
