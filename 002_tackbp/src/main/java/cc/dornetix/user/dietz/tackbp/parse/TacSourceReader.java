/*
 * Splits a TAC source file into its <DOC> blocks with regular expressions and hands each one, in
 * file order, to the handler as a TacSourceDocument. The id comes from DOCID, or else from the DOC
 * tag's id attribute. The source comes from the DOCTYPE or DOC tag. The text is the body with
 * DOCID, DOCTYPE and all tags removed. A handler stops the scan by throwing ResultFoundException.
 */
package cc.dornetix.user.dietz.tackbp.parse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.ResultFoundException;

/**
 * Reads the documents of a TAC source file (.sgm). The web and newsgroup texts hold bare '&amp;' and
 * '&lt;', so the SGML is read leniently, by its tags, and not as XML.
 */
public class TacSourceReader {
  /**
   * The group needs whitespace or '>' right after DOC, so <DOCID> and <DOCTYPE> never open a
   * block, and the reluctant body ends at the first </DOC>.
   */
  private static final Pattern DOC = Pattern.compile("<DOC(\\s[^>]*)?>(.*?)</DOC>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern DOCID = Pattern.compile("<DOCID>(.*?)</DOCID>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern DOCTYPE = Pattern.compile("<DOCTYPE([^>]*)>(.*?)</DOCTYPE>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern SOURCE = Pattern.compile("(?:SOURCE|type)\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
  private static final Pattern ID = Pattern.compile("id\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
  /**
   * A tag must start with a letter, so bare text such as "1 < 2 &" stays: "<TEXT>1 < 2 &
   * <b>bold</b></TEXT>" becomes "1 < 2 & bold".
   */
  private static final Pattern TAG = Pattern.compile("</?[A-Za-z][^<>]*>");

  private final TacSourceHandler handler;

  public TacSourceReader(TacSourceHandler handler) {
    this.handler = handler;
  }

  public void readSourceFile(String path) throws IOException, SAXException {
    if (!new File(path).isFile()) {
      throw new FileNotFoundException(path); // QueryUi shows "File not found" for this one
    }
    String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    Matcher doc = DOC.matcher(text);
    try {
      while (doc.find()) {
        String atts = doc.group(1) == null ? "" : doc.group(1);
        String body = doc.group(2);
        String docId = find(DOCID, body, 1);
        if (docId == null) {
          docId = find(ID, atts, 1);
        }
        String source = find(SOURCE, atts, 1);
        String doctypeText = "";
        Matcher doctype = DOCTYPE.matcher(body);
        if (doctype.find()) {
          // A DOCTYPE in the body sets the source from its own attributes, replacing the value
          // taken from the DOC tag.
          source = find(SOURCE, doctype.group(1), 1);
          doctypeText = doctype.group(2).trim();
        }
        String rest = DOCTYPE.matcher(DOCID.matcher(body).replaceFirst("")).replaceFirst("");
        String fulltext = TAG.matcher(rest).replaceAll("").trim();
        handler.foundDoc(new TacSourceDocument(docId == null ? null : docId.trim(),
            new String[]{source == null ? "" : source, doctypeText}, fulltext));
      }
    } catch (ResultFoundException e) {
      // the handler has what it looked for
    }
  }

  private static String find(Pattern p, String s, int group) {
    Matcher m = p.matcher(s);
    return m.find() ? m.group(group) : null;
  }
}
