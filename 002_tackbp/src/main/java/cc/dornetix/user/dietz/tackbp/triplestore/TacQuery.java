package cc.dornetix.user.dietz.tackbp.triplestore;

/**
 * One query of a TAC query file: its id attribute and the texts of its child tags; a tag that the
 * query lacks is null.
 */
public class TacQuery {
  private final String queryId;
  private final String queryName;
  private final String queryDocId;
  private final String queryEntType;
  private final String queryNodeId;
  private final String queryEntity;

  public TacQuery(String queryId, String queryName, String queryDocId, String queryEntType, String queryNodeId, String queryEntity) {
    this.queryId = queryId;
    this.queryName = queryName;
    this.queryDocId = queryDocId;
    this.queryEntType = queryEntType;
    this.queryNodeId = queryNodeId;
    this.queryEntity = queryEntity;
  }

  public String getQueryId() {
    return queryId;
  }

  public String getQueryName() {
    return queryName;
  }

  public String getQueryDocId() {
    return queryDocId;
  }

  public String getQueryEntType() {
    return queryEntType;
  }

  public String getQueryNodeId() {
    return queryNodeId;
  }

  public String getQueryEntity() {
    return queryEntity;
  }

  @Override
  public String toString() {
    return "TacQuery{" + queryId + ", name=" + queryName + ", docid=" + queryDocId + ", enttype=" + queryEntType
        + ", nodeid=" + queryNodeId + ", entity=" + queryEntity + "}";
  }
}
