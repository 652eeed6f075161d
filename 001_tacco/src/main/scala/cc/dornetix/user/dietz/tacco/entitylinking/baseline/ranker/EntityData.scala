/*
 * Serializable function that maps a candidate entity to the data entity it wraps.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._

final class EntityData extends Function1[CandEntity, cc.dornetix.user.dietz.tacco.data.DataEntity] with Serializable {
  def apply(entity: CandEntity) = entity.data
}
