package cc.dornetix.user.dietz.tackbp.triplestore.sax;

import org.xml.sax.SAXException;

/**
 * We throw this exception if we found our respective stuff
 */
public class ResultFoundException extends SAXException {


  /**
   * Extends SAXException so the result can be thrown out of SAX callbacks and caught by the caller
   * of the parse.
   */
  private final String resultStr;

  public ResultFoundException(String result) {
    this.resultStr = result;
  }

  public String getResultStr() {
    return resultStr;
  }
}
