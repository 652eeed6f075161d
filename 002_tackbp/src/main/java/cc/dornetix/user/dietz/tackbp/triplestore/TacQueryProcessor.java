package cc.dornetix.user.dietz.tackbp.triplestore;

/**
 * Doing something with a query.
 */
public interface TacQueryProcessor {
  /**
   * Checked exceptions cannot escape an implementation of this method.
   */
  public void processQuery(TacQuery q);
}
