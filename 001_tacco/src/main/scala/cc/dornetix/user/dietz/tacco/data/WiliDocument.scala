/*
 * Collects mentions in a buffer; the first read of mentions, which finish triggers, freezes them
 * into a list.
 */
package cc.dornetix.user.dietz.tacco.data

import collection.mutable

case class WiliDocument(docId: String, docNo: Int, contextTermLoader: () => Seq[String], fullTextLoader: () => String) {
  val mentionsMut = mutable.ListBuffer[WiliQueryImpl]()
  // freezes the collected mentions
  def finish() {
    mentions
  }
  lazy val mentions = mentionsMut.result()
}
