/*
 * Callback taking one parsed source document per call; may throw ResultFoundException.
 */
package cc.dornetix.user.dietz.tackbp.parse;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.ResultFoundException;

public interface TacSourceHandler {
    public void foundDoc(TacSourceDocument doc) throws ResultFoundException;
}
