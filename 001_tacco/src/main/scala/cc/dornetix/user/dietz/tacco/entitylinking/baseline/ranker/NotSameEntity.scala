/*
 * Predicate that keeps candidate entities other than the pair's own entity, compared with !=.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._

final class NotSameEntity(bothEnds: (QueryMention, CandEntity)) extends Function1[CandEntity, Boolean] with Serializable {
  def apply(entity: CandEntity) = (entity != bothEnds._2)
}
