/*
 * Rebuilds subscriber configurations from SAX events. Each start tag resets the text buffer,
 * character events add to it, and each end tag decides what the buffered text means. A subscriber
 * start tag opens a new SubscriberConfig. The five child tags copy the buffered text into the
 * matching field. The subscriber end tag appends the config to the shared list and then clears it.
 */
package com.dralavik.fs.sub;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class XML2SubscriberConfigHandler extends DefaultHandler {

  private StringBuffer m_Data 						= null;	
  
  private SubscriberConfigArray sca 			= null;
  private SubscriberConfig sc 	  	        = null;
  
  private boolean error = false;
  private static boolean DEBUG = Boolean.getBoolean("com.dralavik.fs.sub.debug");
  
  private void print (String s) {
     if (DEBUG)
       System.out.println (getClass().getName() + " => " + s);
  }

  public void startElement(String uri, String sName, String qName, Attributes attrs)
     throws SAXException {

     // Because the buffer is reset here, a leaf element's buffer holds only its own text. For
     // example, <topic-name>orders</topic-name> leaves "orders".
     m_Data   = new StringBuffer(100);

     if ( qName.equals("subscriber") ) {
       sc = new SubscriberConfig();
     }

  }

  public void endElement( String saxTypeUri, String saxTypeName, String qName )
     throws SAXException {

     if ( qName.equals("subscriber") ) {
        sca.addSubscriberConfig (sc);
        // sc is cleared before the field checks below, so child tags that appear outside a
        // subscriber element are ignored.
        sc = null;
     }
	  	 
     if ( sca == null) {
	     sca = new SubscriberConfigArray();
	  }

     if ( sc != null && qName.equals("subscriber-name") ) {
      sc.setSubscriberName (m_Data.toString());
     }

     if ( sc != null && qName.equals("listener-class") ) {
        sc.setListenerClass(m_Data.toString());
     }

     if ( sc != null && qName.equals("message-selector") ) {
        sc.setMessageSelector(m_Data.toString());
     }

     if ( sc != null && qName.equals("factory-name") ) {
        sc.setFactoryName(m_Data.toString());
     }

     if ( sc != null && qName.equals("topic-name") ) {
        sc.setTopicName(m_Data.toString());
     }
  }

  public void characters( char[] buf, int offset, int len )
            throws SAXException {
     m_Data.append(buf, offset, len);
  }

  public boolean errorsFound() {
     return error;
  }

  /**
   * Only recoverable errors are flagged. Warnings are ignored, and fatal errors keep
   * DefaultHandler's behaviour of throwing.
   */
  public void error(SAXParseException exception) throws SAXException {
     error = true;
     print( getLocationString(exception) );
  }

  private String getLocationString( SAXParseException saxException)
  {
    StringBuffer str = new StringBuffer();
    str.append("Error: ");
    String systemId = saxException.getSystemId();
    if (systemId != null)
    {
        int index = systemId.lastIndexOf('/');
        if (index != -1)
            systemId = systemId.substring(index + 1);
        str.append(systemId);
    }
    str.append(':');
    str.append(saxException.getLineNumber());
    str.append(':');
    str.append(saxException.getColumnNumber());
    str.append(": ");
    str.append(saxException.getMessage());
    return str.toString();
  }
  
  public SubscriberConfigArray getSubscriberConfigArray() {
     return sca;
  }
}
