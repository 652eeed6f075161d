/*
 * Parses a TAC query file with SAX and hands a TacQuery to the processor at each closing query
 * tag, so queries arrive in file order. The inner handler keeps the current id and a map from
 * lowercased child-tag name to trimmed text. Both are reset at each opening query tag, and a child
 * the query lacks reaches TacQuery as null.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.TacDefaultHandler;
import cc.dornetix.user.dietz.tackbp.triplestore.sax.TacSaxHelper;

/**
 * Reads a TAC query file (&lt;query id=".."&gt; with the child tags name, docid, enttype, nodeid,
 * entity) and hands each query to the processor, in file order.
 */
public class TacQueryReader {
  private final TacQueryProcessor processor;
  private final String queryFile;

  public TacQueryReader(TacQueryProcessor processor, String queryFile) {
    this.processor = processor;
    this.queryFile = queryFile;
  }

  public void readQueryFile() throws IOException, SAXException {
    XMLReader xr = TacSaxHelper.createXMLReader(new QueryHandler());
    xr.parse(new File(queryFile).toURI().toString());
  }

  private class QueryHandler extends TacDefaultHandler {
    private String queryId = null;
    private Map<String, String> tags = new HashMap<String, String>();
    /**
     * Text is buffered only between a child's start and end tags, so whitespace between children
     * is never collected.
     */
    private boolean inChild = false;

    @Override
    public void startTag(String tagName, Attributes atts) throws SAXException {
      if (tagName.equalsIgnoreCase("query")) {
        queryId = atts.getValue("id");
        tags.clear();
      } else if (queryId != null) {
        inChild = true;
        resetResultString();
      }
    }

    @Override
    public void endTag(String tagName) throws SAXException {
      if (tagName.equalsIgnoreCase("query")) {
        processor.processQuery(new TacQuery(queryId, tags.get("name"), tags.get("docid"), tags.get("enttype"),
            tags.get("nodeid"), tags.get("entity")));
        queryId = null;
      } else if (queryId != null) {
        // Keys are lowercased, so <Name> and <name> fill the same field; an unknown child such as
        // <ignore> is stored but never read.
        tags.put(tagName.toLowerCase(), getResultString().trim());
        inChild = false;
      }
    }

    @Override
    public boolean shouldTakeChars() {
      return inChild;
    }
  }
}
