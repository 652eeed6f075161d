/*
 * Declares feature generation for one mention, one candidate entity and the other candidates.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data._

trait Mention2EntityFeatureTrait {
  def generateFeature(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Unit
}
