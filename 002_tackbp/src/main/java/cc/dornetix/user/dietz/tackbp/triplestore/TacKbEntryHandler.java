/*
 * Callback receiving each parsed KB entity with its file, which may throw ResultFoundException.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.ResultFoundException;

public interface TacKbEntryHandler {
  public void foundKbEntry(ParsedKbEntity e, String filename) throws ResultFoundException;
}
