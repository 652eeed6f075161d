/*
 * Callback for each parsed TAC query, which may throw ResultFoundException.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.ResultFoundException;

public interface TacQueryHandler {
  public void foundQuery(TacQuery q) throws ResultFoundException;
}
