/*
 * Extends a linking query with an entity type, context terms and a nuisance flag, and sets the
 * source to "tac".
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs

trait TacELQuery extends ELQuery with MentionEntityPairs.MentionWithContext {
  override val source = "tac"

  def enttype: String
  def contextTerms: Seq[String]
  def isNuissance: Boolean
}
