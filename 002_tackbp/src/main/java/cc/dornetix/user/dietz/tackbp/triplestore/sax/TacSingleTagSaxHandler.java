/*
 * Captures the text inside the first element whose name matches the given tag, ignoring case, and
 * reports it by throwing ResultFoundException from endTag, which ends the SAX parse at that
 * element.
 */
package cc.dornetix.user.dietz.tackbp.triplestore.sax;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that collects the text of a single tag and reports it by throwing a ResultFoundException
 */
public class TacSingleTagSaxHandler extends TacDefaultHandler {

  private boolean inTag = false;
  private final boolean cleanWhiteSpace;
  private String tag;

  public TacSingleTagSaxHandler(String tag, boolean cleanWhiteSpace) {
    this.tag = tag;
    this.cleanWhiteSpace = cleanWhiteSpace;
  }

  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    inTag = false;
  }

  @Override
  public void startTag(String tagName, Attributes atts) throws SAXException {
    if (tag.equalsIgnoreCase(tagName)) {
      inTag = true;
    }
  }

  @Override
  public void endTag(String tagName) throws SAXException {
    if (tag.equalsIgnoreCase(tagName)) {
      inTag = false;
      String resultString = getResultString();
      if (cleanWhiteSpace) {
        // Removes all whitespace, so the text New York becomes NewYork.
        resultString = resultString.replaceAll("\\s", "");
      }
      // Cleared before throwing so a reused handler starts the next match empty.
      resetResultString();
      throw new ResultFoundException(resultString);
    }
  }

  @Override
  public boolean shouldTakeChars() {
    return inTag;
  }
}
