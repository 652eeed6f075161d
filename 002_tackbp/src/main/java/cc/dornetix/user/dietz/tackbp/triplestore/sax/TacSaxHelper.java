package cc.dornetix.user.dietz.tackbp.triplestore.sax;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates SAX readers for the TAC files and runs a parse that stops at a ResultFoundException.
 */
public class TacSaxHelper {

  public static XMLReader createXMLReader(TacDefaultHandler handler) throws SAXException {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      XMLReader xr = factory.newSAXParser().getXMLReader();
      xr.setContentHandler(handler);
      return xr;
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
  }

  /**
   * Parses the file and returns the result that the handler reports by a ResultFoundException, or
   * null when the parse ends without one or the file is not well-formed before it.
   */
  public static String parse(File file, XMLReader xr) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      xr.parse(new InputSource(in));
    } catch (ResultFoundException e) {
      return e.getResultStr();
    } catch (SAXException e) {
      System.err.println("Cannot parse " + file + ": " + e.getMessage());
    }
    return null;
  }
}
