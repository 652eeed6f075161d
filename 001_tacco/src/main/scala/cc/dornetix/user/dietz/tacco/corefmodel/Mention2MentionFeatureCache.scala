/*
 * Memoizes pairwise feature vectors, keyed by the ordered mention pair and all built against one
 * shared domain.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import cc.factorie.CategoricalVectorDomain
import cc.dornetix.user.dietz.tacco.features.MentionContext

import scala.collection.mutable

class Mention2MentionFeatureCache(val domain:CategoricalVectorDomain[String]) {
  private val cache = new mutable.HashMap[(MentionContext, MentionContext), Mention2MentionFeatures]
  def getOrUpdateFeature(mention1: MentionContext, mention2: MentionContext): Mention2MentionFeatures = {
    // Features are built only on a miss, and (a, b) and (b, a) are separate keys.
    cache.getOrElseUpdate((mention1, mention2), new Mention2MentionFeatures(mention1, mention2, domain))
  }
}
