package cc.dornetix.user.dietz.tackbp.parse;

/**
 * One &lt;DOC&gt; of a TAC source file: its DOCID, its doctype info {SOURCE attribute, DOCTYPE text}
 * and its text with the markup removed.
 */
public class TacSourceDocument {
  private final String docId;
  private final String[] doctypeInfo;
  private final String fulltext;

  public TacSourceDocument(String docId, String[] doctypeInfo, String fulltext) {
    this.docId = docId;
    this.doctypeInfo = doctypeInfo;
    this.fulltext = fulltext;
  }

  public String getDocId() {
    return docId;
  }

  public String[] getDoctypeInfo() {
    return doctypeInfo;
  }

  public String getFulltext() {
    return fulltext;
  }
}
