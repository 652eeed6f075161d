/*
 * Tags a TAC-style query as coming from "books"; nodeId copies queryId and kbEntry is None.
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs

trait BookELQuery extends TacELQuery2 with MentionEntityPairs.MentionWithContext {
  override val source = "books"
  def queryId: String
  val nodeId = queryId
  val kbEntry = None
}
