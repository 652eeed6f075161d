/*
 * Drives the same pairwise feature generator as Mention2MentionFeatures, but each feature string
 * goes into the domain's index rather than into a vector.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import cc.factorie.CategoricalVectorDomain
import cc.dornetix.user.dietz.tacco.features.mention2mention.StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation
import cc.dornetix.user.dietz.tacco.features.{BinaryOnlyFeatures, MentionContext}

/**
 * This class enables to index all possible features once,
 * only lookups will be performed later.
 */
class Mention2MentionFeatureDomainCacher(val domain:CategoricalVectorDomain[String]) extends StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation with BinaryOnlyFeatures {

  /**
   * Pairs the mention with itself, so only features that a self-pair produces get indexed.
   */
  def cacheDomainFor(mention1:MentionContext): Unit = this.generateStanfordUbcPosAffinityFeatures(mention1, mention1)

  override def addFeature(prefix: String, category: String, value: String): Unit = {
    // Must join the parts exactly as Mention2MentionFeatures does, or indexed names won't match
    // later lookups.
    domain.dimensionDomain.index(prefix + " " + category + " " + value)
  }
}
