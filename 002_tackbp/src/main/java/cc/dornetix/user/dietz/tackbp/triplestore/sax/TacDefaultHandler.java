/*
 * Adapts SAX callbacks for subclasses. Element starts and ends go to startTag/endTag under the
 * qualified name, or under the local name when qName is empty. Character data is appended to one
 * buffer only while shouldTakeChars() returns true.
 */
package cc.dornetix.user.dietz.tackbp.triplestore.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler: hands each element to startTag/endTag by its raw name and buffers character
 * data while shouldTakeChars() is true.
 */
public abstract class TacDefaultHandler extends DefaultHandler {

  private StringBuilder resultString = new StringBuilder();

  public abstract void startTag(String tagName, Attributes atts) throws SAXException;

  public abstract void endTag(String tagName) throws SAXException;

  public abstract boolean shouldTakeChars();

  protected String getResultString() {
    return resultString.toString();
  }

  /**
   * Subclasses call this before each text they collect; otherwise the buffer keeps everything
   * taken since the document started.
   */
  protected void resetResultString() {
    resultString = new StringBuilder();
  }

  @Override
  public void startDocument() throws SAXException {
    resetResultString();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    startTag(qName.isEmpty() ? localName : qName, atts);
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    endTag(qName.isEmpty() ? localName : qName);
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (shouldTakeChars()) {
      resultString.append(ch, start, length);
    }
  }
}
