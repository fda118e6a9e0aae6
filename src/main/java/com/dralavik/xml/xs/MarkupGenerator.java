/*
 * Re-serializes an XML document from Xerces XNI parse events, copying ordinary markup with
 * escaping and turning attributes in the marker namespace into generated edx attributes. An
 * element carrying doc-id opens a document scope and a stack of group and page contexts. Group,
 * page and sort markers then write keys built from the document id, group id, page id and page
 * index, with key names taken from XSKeyMap. Some markers leave the start tag open, so the next
 * characters call, or endElement for sort, writes the value from the element's text and closes the
 * tag. setOutput must be called before parsing, because every handler writes to fOut.
 */
package com.dralavik.xml.xs;

import com.dralavik.xml.xs.types.TypeHandler;
import com.dralavik.xml.xs.types.TypeHandlerException;
import com.dralavik.xml.xs.types.TypeHandlerSuppressException;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Stack;

import org.apache.xerces.parsers.XMLDocumentParser;
import org.apache.xerces.xni.Augmentations;
import org.apache.xerces.xni.NamespaceContext;
import org.apache.xerces.xni.QName;
import org.apache.xerces.xni.XMLAttributes;
import org.apache.xerces.xni.XMLLocator;
import org.apache.xerces.xni.XMLString;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLParseException;
import org.apache.xerces.xni.parser.XMLParserConfiguration;

/**
 * Parser that writes the parsed document back out, replacing the
 * attributes of the dralavik namespace with generated edx markup
 * (document ids, document dates, primary keys, group, page and sort keys).
 */
public class MarkupGenerator
    extends XMLDocumentParser
    implements XMLErrorHandler {
  //
  // Data
  //

  protected PrintWriter fOut;

  /**
   * Static, so a setSchemas call on any instance changes the declaration that every instance
   * writes after edx-document-root.
   */
  private static String nsDecl = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
  private static String annotatedSchema;
  private static String edxSchema;

  private long docCounter = 0;
  private boolean foundDocRoot = false;
  private boolean edxMarkupError = false;

  /**
   * True while a start tag is left open inside an attribute value that the element's text must
   * supply (a doc-date or primary-key); characters writes the value, closes it with "\">" and
   * clears the flag.
   */
  private boolean element_value = false;
  /**
   * Date pattern taken from the doc-date marker; while it is non-empty, the next text is parsed
   * with it rather than copied.
   */
  private String docDateFormat = "";

  /**
   * Type codes stored in GroupPageSortContext; only GROUP and PAGE are compared below.
   */
  private static int GROUP = 0;
  private static int PAGE = 1;
  private static int SORT = 2;
  private String edxMarkupErrorMsg = "";
  private String docId = "";
  /**
   * Stays null until an element carries doc-id, so group, page and sort markers rely on a doc-id
   * element at or above them.
   */
  private Stack gps = null;
  /**
   * Slash-joined raw names of the open elements, e.g. "/catalog/item"; startElement appends a
   * segment and endElement removes one.
   */
  private String xpath = "";
  private String documentXpath = "";
  protected boolean fCanonical;
  private String fileUID;
  /**
   * Reset by startDocument and advanced once per doc-id, so the doc-ids of one parse are numbered
   * 0, 1, 2 and so on.
   */
  private long sequence = 0;
  /**
   * Cleared at each startDocument and handed out by getEdxIndexes.
   */
  Hashtable edxIndexes;
  XSKeyMap keymap = null;
  protected int fElementDepth;
  private String format = "";
  private boolean DEBUG = Boolean.getBoolean("com.dralavik.xs.validator.debug");
  /**
   * With pattern "#" and at least six integer digits, 7 formats as "000007" and 1234567 stays
   * "1234567"; used for the doc sequence and page index.
   */
  DecimalFormat fmt = null;
  /**
   * Start of a sort-key attribute (name, '="', then docId_group_page_), held until the element's
   * text or its end supplies the sorted value.
   */
  String sortAttributeValue = "";
  boolean sortAttribute = true;
  private String date = null;
  protected boolean fSeenRootElement;

  String getDate() {
    // Computed once and cached; Calendar months start at 0, hence the +1, and no part is
    // zero-padded.
    if (null == date) {
      Calendar calendar = Calendar.getInstance();
      date = new StringBuffer().append(new Integer(calendar.get(Calendar.
          MONTH) + 1).toString())
          .append("-").append(new Integer(calendar.get(Calendar.DAY_OF_MONTH)).
                              toString())
          .append("-").append(new Integer(calendar.get(Calendar.YEAR)).toString()).toString();
    }
    return date;
  }

  /**
   * This allows the annotated and edx schemas to be
   * set so that the instance document can link to the xsd locations.
   * @param schema String - the annotated schema file name
   * @param edxSchemaLoc String - the edx namespace schema
   */
  public void setSchemas(String schema, String edxSchemaLoc) {
    annotatedSchema = schema;
    edxSchema = edxSchemaLoc;

    nsDecl = "\n\t\txmlns:xsi = \"http://www.w3.org/2001/XMLSchema-instance\"";
    nsDecl = nsDecl + "\n\t\txmlns:edx = \"http://www.dralavik.com\"\n";
    nsDecl = nsDecl + "\t\txsi:schemaLocation = \"http://www.dralavik.com ";
    nsDecl = nsDecl + "file:///" + edxSchema + "\"\n";
    nsDecl = nsDecl + "\t\txsi:noNamespaceSchemaLocation = ";
    nsDecl = nsDecl + "\"" + "file:///" + annotatedSchema + "\"";
  }

  public MarkupGenerator(XMLParserConfiguration config, String fileUID) {
    super(config);
    // Registers this object as the error handler, so the warning, error and fatalError methods
    // below receive parse problems.
    fConfiguration.setErrorHandler(this);
    this.fileUID = fileUID;
    edxIndexes = new Hashtable();
    keymap = new XSKeyMap();
    fmt = new DecimalFormat("#");
    fmt.setMinimumIntegerDigits(6);

  }

  /** Sets the output stream for printing. */
  public void setOutput(OutputStream stream, String encoding)
      throws UnsupportedEncodingException {
    // "UTF8" is the Java charset name used when the caller gives no encoding.
    if (encoding == null) {
      encoding = "UTF8";
    }

    OutputStreamWriter writer = new OutputStreamWriter(stream, encoding);
    fOut = new PrintWriter(writer);

  } // setOutput(OutputStream, String)

  /** Sets the output writer. */
  public void setOutput(Writer writer) {

    // An existing PrintWriter is used as is; any other Writer is wrapped.
    fOut = writer instanceof PrintWriter ? (PrintWriter) writer
        : new PrintWriter(writer);

  } // setOutput(Writer)

  public Hashtable getEdxIndexes() {
    return edxIndexes;
  }

  public boolean getEdxMarupError() {
    return edxMarkupError;
  }

  public String getEdxMarkupErrorMsg() {
    return edxMarkupErrorMsg;
  }

  //
  // XMLDocumentHandler methods
  //

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#startDocument(org.apache.xerces.xni.XMLLocator, java.lang.String, org.apache.xerces.xni.NamespaceContext, org.apache.xerces.xni.Augmentations)
 */
  public void startDocument(XMLLocator locator, String encoding,
                            NamespaceContext nscontext,
                            Augmentations augs) throws XNIException {

      // Per-document counters restart here, so doc-id sequence numbers begin again at 0 for each
      // parse.
      fSeenRootElement = false;
      fElementDepth = 0;
      sequence = 0;

      if (!fCanonical){
        // The declaration is written only in non-canonical mode.
        fOut.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        fOut.flush();
      }
      edxIndexes.clear();
  } // startDocument(XMLLocator,String,NamespaceContext,Augmentations)


  String mkPageKey(String name) {
    // Both key-name builders delegate to XSKeyMap, which decides the attribute name written for a
    // page or sort key on an element.
    return keymap.mkPageKey(name);
  }

  String mkSortKey(String name) {
    return keymap.mkSortKey(name);
  }

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#startElement(org.apache.xerces.xni.QName, org.apache.xerces.xni.XMLAttributes, org.apache.xerces.xni.Augmentations)
 */
  public void startElement(QName element, XMLAttributes attributes,
                           Augmentations augs) throws XNIException {

    fSeenRootElement = true;
    fElementDepth++;

    fOut.print('<');
    fOut.print(element.rawname);
    String name = null;
    xpath = xpath + "/" + element.rawname;

    // Attributes are handled in passes: ordinary ones are copied first, then doc-id, doc-date,
    // summary and primary-key, and then a loop over all marker attributes for group,
    // document-root, page and sort.
    if (attributes != null) {
      // the element's own attributes are written as they are
      for (int i = 0; i < attributes.getLength(); i++) {
        if (!"http://www.dralavik.com".equals(attributes.getURI(i))) {
          fOut.print(' ');
          fOut.print(attributes.getQName(i));
          fOut.print("=\"");
          normalizeAndPrint(attributes.getValue(i));
          fOut.print('"');
        }
      }
      // Each marker is looked up by qualified name and used only when its namespace URI is the
      // marker namespace.
      int id = attributes.getIndex("doc-id");
      if (id > -1
          && "http://www.dralavik.com".equals(attributes.getURI(id))) {
        documentXpath = xpath;
        // A new doc-id scope replaces any earlier stack with one GROUP context whose group id is
        // -1, so the first group inside it gets id 0.
        gps = new Stack();
        GroupPageSortContext gpc = new GroupPageSortContext(documentXpath,
            GROUP,
            0, -1, 0, 0,
            0);
        gps.push(gpc);
        // With fileUID "f1" and two doc-ids already seen, this gives "f1_000002".
        docId = fileUID + "_" + fmt.format(sequence++);
        fOut.print(' ');
        fOut.print("edx-doc-id" + "=" + "\"" +
                   docId +
                   "\"");
        fOut.print(' ');
      }
      int docDate = attributes.getIndex("doc-date");
      if (docDate > -1
          && "http://www.dralavik.com".equals(attributes.getURI(docDate))) {
        fOut.print(' ');
        fOut.print("edx-doc-date" + "=\"");
        // Without a doc-id on the same element, the date is read from the element's text. The
        // format is whatever follows the first colon, e.g. "date:yyyyMMdd" gives "yyyyMMdd", and a
        // value with no colon is used whole since indexOf returns -1.
        if (attributes.getIndex("doc-id") == -1) {
          element_value = true;
          docDateFormat = attributes.getValue("doc-date");
          docDateFormat = docDateFormat.substring(docDateFormat.indexOf(':') +
              1);

        }
        else { //system date
          // With a doc-id on the same element, today's date is written in yyyy-MM-dd form and the
          // attribute is closed at once.
          DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
          Date today = new Date();
          fOut.print(df.format(today) + "\"");
        }
      }
      int summary = attributes.getIndex("summary");
      if (summary > -1
          && "http://www.dralavik.com".equals(attributes.getURI(summary))) {
        String value = attributes.getValue("summary");
        fOut.print(' ');
        // The summary value is the current docId, from this element or the latest doc-id seen.
        fOut.print("edx-summary" + "=" + "\"" +
                   docId +
                   "\"");
        fOut.print(' ');
      }
      int primarykey = attributes.getIndex("primary-key");
      if (primarykey > -1
          && "http://www.dralavik.com".equals(attributes.getURI(primarykey))) {

        String value = attributes.getValue("primary-key");
        fOut.print(' ');
        fOut.print("edx-primary-key" + "=" + "\"");
        // "@code" copies the value of this element's code attribute; a missing attribute prints
        // nothing, since normalizeAndPrint skips null. Any other value defers to the element's
        // text.
        if (value.startsWith("@")) {
          normalizeAndPrint(attributes.getValue(value.substring(1)));
          fOut.print('"');
        }
        else {
          element_value = true;
        }
      }

      int len = attributes.getLength();
      for (int i = 0; i < len; i++) {

        String attr = attributes.getURI(i);
        if (attr != null
            && attr.compareTo("http://www.dralavik.com") == 0) {
          String value = attributes.getValue(i);

          // No separator is written while an attribute value is still open.
          if (!element_value) {
            fOut.print(' ');
          }
          String attrName = attributes.getQName(i);

          if (attrName.compareTo("group") == 0) {
            if (DEBUG) {
              System.out.println("Group - Stack size: " + gps.size());
            }
            // A PAGE context on top is discarded, so the group's own context comes back on top and
            // later pages start again from it. Its group id rises by one, so the first group in a
            // scope gets the key docId_0.
            GroupPageSortContext gpc = (GroupPageSortContext) gps.pop();
            if (gpc.getType() == PAGE) {
              gpc = (GroupPageSortContext) gps.pop();
            }
            gpc.setXpath(xpath);
            gpc.setGroupId(gpc.getGroupId() +
                           1);

            gps.push(gpc);

            String groupId = new Integer(gpc.getGroupId()).toString();
            fOut.print("edx-" + element.localpart + "-group-key=\"" + docId
                       + "_" +
                       groupId + "\"");

            if (DEBUG) {
              System.out.println("Group - Stack size: " + gps.size());
            }

          }
          else if (attrName.compareTo("document-root") == 0) {
            fOut.print("edx-document-root=" + "\".\"");
            fOut.print(' ');
            fOut.print(nsDecl);
            fOut.print(' ');
            foundDocRoot = true;
          }
          else if (attrName.compareTo("page") == 0) {
            // Three page cases: under a GROUP, a new PAGE context is pushed with index 0; at the
            // same xpath as the current page, the index goes up by one; at a different xpath, the
            // page id goes up by one and the index returns to 0.
            GroupPageSortContext gpc = (GroupPageSortContext) gps.peek();
            GroupPageSortContext gpcn = null;
            if (gpc.getType() == GROUP) {
              gpcn = new GroupPageSortContext(xpath,
                                              PAGE,
                                              gpc.getGroupLevel(),
                                              gpc.getGroupId(),
                                              gpc.getPageLevel(),
                                              gpc.getPageId(),
                                              0);
              gps.push(gpcn);

            }
            else if (gpc.getType() == PAGE &&
                     xpath.compareTo(gpc.getXpath()) == 0) {
              gpcn = (GroupPageSortContext) gps.pop();
              gpcn.setPageIndex(gpcn.getPageIndex() +
                                1);
              gps.push(gpcn);
            }
            else if (gpc.getType() == PAGE &&
                     xpath.compareTo(gpc.getXpath()) != 0) { //New Page
              gpcn = (GroupPageSortContext) gps.pop();
              gpcn.setXpath(xpath);
              gpcn.setPageId(gpcn.getPageId() +
                             1);
              gpcn.setPageIndex(0);
              gps.push(gpcn);
            }
            else {
              throw new XNIException("Unknown paging context at: " +
                                     xpath);
            }
            if (DEBUG) {
              System.out.println("Stack size: " + gps.size());
            }
            // Group 0, page 1 and index 2 give "0_1_000002", written as docId_0_1_000002.
            String pageId = gpcn.getGroupId() + "_" + gpcn.getPageId() +
                "_" + fmt.format(gpcn.getPageIndex());
            name = mkPageKey(element.localpart);
            fOut.print(name + "=" + "\"" + docId + "_" + pageId + "\"");

            if (DEBUG) {
              System.out.println("Page - Stack size: " + gps.size());
            }
          }

          // A sort needs a PAGE context on top; the xpath test is a lexicographic string
          // comparison against the page's xpath.
          if (attrName.compareTo("sort") == 0) {
            GroupPageSortContext gpc = (GroupPageSortContext) gps.peek();
            if (gpc.getType() == GROUP) {
              throw new XNIException("Sorting defined without a paged element at: " +
                                     xpath);
            }
            else if (gpc.getType() == PAGE &&
                     xpath.compareTo(gpc.getXpath()) >=
                     0) {
              String pageId = gpc.getGroupId() + "_" + gpc.getPageId();
              name = mkSortKey(element.localpart);
              sortAttributeValue = name + "=" + "\"" +
                  docId + "_" + pageId + "_";
              sortAttribute = true;
              // The attribute value names the TypeHandler type used to normalize the element's
              // text; the key is finished in characters or endElement.
              format = attributes.getValue(i);

            }
          }
        }
      }

      // The tag is closed here only when nothing is pending; otherwise characters or endElement
      // writes the closing "\">".
      if (! element_value) {
        if (format.compareTo("") == 0) {
          fOut.print('>');
          fOut.flush();
        }
      }
    }

  }

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#emptyElement(org.apache.xerces.xni.QName, org.apache.xerces.xni.XMLAttributes, org.apache.xerces.xni.Augmentations)
 */
  public void emptyElement(QName element, XMLAttributes attributes,
                           Augmentations augs) throws XNIException {
    String name = null;
    fSeenRootElement = true;
    // The xpath is not extended for empty elements, since no endElement follows to trim it.
    fElementDepth++;

    fOut.print('<');
    fOut.print(element.rawname);
    if (attributes != null) {

      int len = attributes.getLength();
      for (int i = 0; i < len; i++) {
        // A space is written before every attribute, marker or not.
        fOut.print(' ');
        String attr = attributes.getURI(i);
        if (attr != null && attr.compareTo("http://www.dralavik.com") == 0) {
          String attrName = attributes.getQName(i);

          // These markers need element text or a new scope, which an empty element cannot give.
          if (attrName.compareTo("primary-key") == 0 ||
              attrName.compareTo("doc-id") == 0) {
            throw new XNIException(attrName +
                                   " can not have empty elements in the instance document");
          }

          if (attrName.compareTo("page") == 0) {
            GroupPageSortContext gpc = (GroupPageSortContext) gps.peek();
            if (gpc.getType() == GROUP || gpc.getType() == PAGE) {
              // For an empty element, the page id on the top context goes up in place, whether it
              // is a group or a page context, and the page index is left unchanged.
              gpc.setPageId(gpc.getPageId() +
                            1);
              String pageId = gpc.getGroupId() + "_" + gpc.getPageId() +
                  "_" + fmt.format(gpc.getPageIndex());
              name = mkPageKey(element.localpart);
              fOut.print(name + "=" + "\"" + docId + "_" + pageId + "\"");
            }
            else {
              throw new XNIException("Invalid page defined at: " + xpath +
                                     "with empty element");
            }

          }
          if (attrName.compareTo("group") == 0) {
            GroupPageSortContext gpc = (GroupPageSortContext) gps.peek();
            // The group id goes up on whatever context is on top, without popping a page context
            // as startElement does.
            gpc.setGroupId(gpc.getGroupId() +
                           1);
            String groupId = new Integer(gpc.getGroupId()).toString();
            fOut.print("edx-" + element.localpart + "-group-key=\"" + docId
                       + "_" +
                       groupId + "\"");
          }

          if (attrName.compareTo("sort") == 0) {
            try {
              GroupPageSortContext gpc = (GroupPageSortContext) gps.peek();
              String pageId = gpc.getGroupId() + "_" + gpc.getPageId();
              name = mkSortKey(element.localpart);
              fOut.print(name + "=" + "\"" + docId + "_" + pageId + "_");
              // With no text available, TypeHandler normalizes an empty string using the attribute
              // value as the type; a suppressed result leaves the key value empty.
              normalizeAndPrint(attributes.getValue(i), "");

            }
            catch (Throwable t) {
              throw t;
            }

            fOut.print("\"");
            fOut.flush();
          }
        }
        else {
          fOut.print(attributes.getQName(i));
          fOut.print("=\"");
          normalizeAndPrint(attributes.getValue(i));
          fOut.print('"');
        }

      }
    }
    fOut.print("/>");
    fOut.flush();

  }

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#processingInstruction(java.lang.String, org.apache.xerces.xni.XMLString, org.apache.xerces.xni.Augmentations)
 */
  public void processingInstruction(String target, XMLString data,
                                    Augmentations augs) throws XNIException {

    // Before the root, the newline follows the instruction; after it, the newline comes first, so
    // prolog items each end up on their own line.
    if (fSeenRootElement) {
      fOut.print('\n');
    }
    fOut.print("<?");
    fOut.print(target);
    if (data != null && data.length > 0) {
      fOut.print(' ');
      fOut.print(data.toString());
    }
    fOut.print("?>");
    if (!fSeenRootElement) {
      fOut.print('\n');
    }
    fOut.flush();

  }

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#comment(org.apache.xerces.xni.XMLString, org.apache.xerces.xni.Augmentations)
 */
  public void comment(XMLString text, Augmentations augs) throws XNIException {

    if (!fCanonical) {
      // Between top-level nodes after the root, a newline comes before the comment; comments are
      // dropped in canonical mode.
      if (fSeenRootElement && fElementDepth == 0) {
        fOut.print('\n');
      }
      fOut.print("<!--");
      fOut.print(text.toString());
      fOut.print("-->");
      if (!fSeenRootElement) {
        fOut.print('\n');
      }
      fOut.flush();
    }

  }

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#characters(org.apache.xerces.xni.XMLString, org.apache.xerces.xni.Augmentations)
 */
  public void characters(XMLString text, Augmentations augs)
      throws XNIException {

    // Three steps in order: finish a pending doc-date or primary-key value and close the tag, then
    // finish a pending sort key, then copy the text as content.
    if (element_value) {

      if (docDateFormat.compareTo("") != 0) {

        // The text is parsed with the pattern from the marker and rewritten as yyyy-MM-dd. A parse
        // failure becomes an XNIException, and the pattern is cleared after one use.
        SimpleDateFormat sdf = new SimpleDateFormat(docDateFormat);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
          date = sdf.parse(text.toString());
        }
        catch (ParseException pe) {
          throw new XNIException(pe.getMessage());
        }
        fOut.print(df.format(date));
        docDateFormat = "";
      }
      else {
        normalizeAndPrint(text);

      }
      fOut.print("\">");
      element_value = false;
    }
    // The text is normalized for the sort type and written as the rest of the key. On suppression
    // only the prefix stays, and finally closes the attribute and tag even when normalization
    // fails.
    if (format.compareTo("") != 0 && sortAttribute) {
      try {
        fOut.print(sortAttributeValue);
        String normal = TypeHandler.normalize(format, text.toString());
        normalizeAndPrint(normal);
      }
      catch (TypeHandlerSuppressException tse){}
      catch (TypeHandlerException the) {
        the.printStackTrace();
        throw new XNIException(the.getMessage());
      }
      finally {
        fOut.print("\">");
      }

      // Clearing the state limits the sort key to the first text chunk and stops endElement from
      // writing it again.
      sortAttributeValue = "";
      sortAttribute = false;
      format = "";

    }
    normalizeAndPrint(text);
    fOut.flush();

  }

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#ignorableWhitespace(org.apache.xerces.xni.XMLString, org.apache.xerces.xni.Augmentations)
 */
  public void ignorableWhitespace(XMLString text, Augmentations augs)
      throws XNIException {
    // Ignorable whitespace goes through the same path as text, so it can also complete a pending
    // value or sort key.
    characters(text, augs);
    fOut.flush();

  }

/* (non-Javadoc)
 * @see org.apache.xerces.xni.XMLDocumentHandler#endElement(org.apache.xerces.xni.QName, org.apache.xerces.xni.Augmentations)
 */
  public void endElement(QName element, Augmentations augs) throws XNIException {
    if (DEBUG && gps != null)
      System.out.println("Enter End Element - Stack size: " + gps.size());

      // a sort attribute whose element had no character data
      if (null != format ) {
        if (! format.equals("")) {
          try {
            fOut.print(sortAttributeValue);
            normalizeAndPrint(format, "");
          }
          finally {
            format = "";
            sortAttribute = false;
            sortAttributeValue = "";
          }
          fOut.print("\">");
          fOut.flush();
        }
      }


    // Removes the segment that startElement appended for this element.
    xpath = xpath.substring(0, xpath.lastIndexOf("/"));
    fElementDepth--;

    fOut.print("</" + element.rawname + '>');
    fOut.flush();
    if (DEBUG && gps != null)
      System.out.println("Leave End Element - Stack size: " + gps.size());
  } // endElement(QName,Augmentations)

  /*
   * (non-Javadoc)
   *
   * @see org.apache.xerces.xni.XMLDocumentHandler#startCDATA()
   */
  public void startCDATA(Augmentations augs) throws XNIException {
  }

  /*
   * (non-Javadoc)
   *
   * @see org.apache.xerces.xni.XMLDocumentHandler#endCDATA()
   */
  public void endCDATA(Augmentations augs) throws XNIException {
  }

  /*
   * (non-Javadoc)
   *
   * @see org.apache.xerces.xni.XMLDocumentHandler#processingInstruction(java.lang.String,
   *      org.apache.xerces.xni.XMLString)
   */
  public void processingInstruction(String target, XMLString data)
      throws XNIException {

    // Same output as the variant that also receives Augmentations.
    if (fSeenRootElement) {
      fOut.print('\n');
    }
    fOut.print("<?");
    fOut.print(target);
    if (data != null && data.length > 0) {
      fOut.print(' ');
      fOut.print(data.toString());
    }
    fOut.print("?>");
    if (!fSeenRootElement) {
      fOut.print('\n');
    }
    fOut.flush();
  }

  /*
   * (non-Javadoc)
   *
   * @see org.apache.xerces.xni.XMLDocumentHandler#comment(org.apache.xerces.xni.XMLString)
   */
  public void comment(XMLString text) throws XNIException {

    if (!fCanonical) {
      // Unlike the Augmentations variant, this one escapes the comment text and writes a leading
      // newline whenever the root has been seen, at any depth.
      if (fSeenRootElement) {
        fOut.print('\n');
      }
      fOut.print("<!--");
      normalizeAndPrint(text);
      fOut.print("-->");
      if (!fSeenRootElement) {
        fOut.print('\n');
      }
      fOut.flush();
    }
  }

  //
  // XMLErrorHandler methods
  //

  /*
   * (non-Javadoc)
   *
   * @see org.apache.xerces.xni.XMLErrorHandler#warning(java.lang.String,
   *      java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
   */
  public void warning(String domain, String key, XMLParseException exception)
      throws XNIException {

    // Warnings are only logged, and parsing goes on.
    printError("Warning", exception);

  }

  /*
   * (non-Javadoc)
   *
   * @see org.apache.xerces.xni.XMLErrorHandler#error(java.lang.String,
   *      java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
   */
  public void error(String domain, String key, XMLParseException exception)
      throws XNIException {

    printError("Error", exception);
    // Rethrowing ends the parse after the message is logged; fatal errors below do the same.
    throw exception;

  }

  /*
   * (non-Javadoc)
   *
   * @see org.apache.xerces.xni.XMLErrorHandler#fatalError(java.lang.String,
   *      java.lang.String, org.apache.xerces.xni.parser.XMLParseException)
   */
  public void fatalError(String domain, String key, XMLParseException exception)
      throws XNIException {

    printError("Fatal Error", exception);
    throw exception;

  }

  //
  // Protected methods
  //

  /** Normalizes and prints the given element. */
  protected void normalizeAndPrint(String type, String element) {

    String normal = null;
    try {
      // A suppressed normalization prints nothing; any other TypeHandler failure is logged and
      // turned into an XNIException.
      normal = TypeHandler.normalize(type, element);
    }
    catch (TypeHandlerSuppressException tse) {
      return;
    }
    catch (TypeHandlerException the) {
      the.printStackTrace();
      throw new XNIException(the.getMessage());
    }
    normalizeAndPrint(normal);

  } // normalizeAndPrint(String, String)

  /** Normalizes and prints the given element. */
  protected void normalizeAndPrint(String element) {

    // A null string counts as empty and prints nothing.
    int e = element != null ? element.length() : 0;
    for (int i = 0; i < e; i++) {
      normalizeAndPrint(element.charAt(i));
    }

  } // normalizeAndPrint(String)

  /** Normalizes and prints the given string. */
  protected void normalizeAndPrint(XMLString text) {

    // Only the window from offset to offset plus length of the shared buffer belongs to this text.
    for (int i = 0; i < text.length; i++) {
      normalizeAndPrint(text.ch[text.offset + i]);
    }

  } // normalizeAndPrint(XMLString)

  /** Normalizes and print the given character. */
  protected void normalizeAndPrint(char c) {

    // Escapes the characters that would break element content or a double-quoted attribute value.
    switch (c) {
      case '<': {
        fOut.print("&lt;");
        break;
      }
      case '>': {
        fOut.print("&gt;");
        break;
      }
      case '&': {
        fOut.print("&amp;");
        break;
      }
      case '"': {
        fOut.print("&quot;");
        break;
      }
      case '\r':
      case '\n': {
        // In canonical mode, CR and LF become numeric references, e.g. '\n' becomes "&#10;";
        // otherwise they fall through and print as they are.
        if (fCanonical) {
          fOut.print("&#");
          fOut.print(Integer.toString(c));
          fOut.print(';');
          break;
        }
        // else, default print char
      }
      default: {
        fOut.print(c);
      }
    } // end switch

  } // normalizeAndPrint(char)

  /** Prints the error. */
  protected void printError(String type, XMLParseException ex) {

    System.err.print("[");
    System.err.print(type);
    System.err.print("] ");
    String systemId = ex.getExpandedSystemId();
    if (systemId != null) {
      // Only the last path segment is kept, so a message reads like "[Error] orders.xml:12:5:
      // message".
      int index = systemId.lastIndexOf('/');
      if (index != -1) {
        systemId = systemId.substring(index + 1);
      }
      System.err.print(systemId);
    }
    System.err.print(':');
    System.err.print(ex.getLineNumber());
    System.err.print(':');
    System.err.print(ex.getColumnNumber());
    System.err.print(": ");
    System.err.print(ex.getMessage());
    System.err.println();
    System.err.flush();

  } // printError(String,XMLParseException)

}
