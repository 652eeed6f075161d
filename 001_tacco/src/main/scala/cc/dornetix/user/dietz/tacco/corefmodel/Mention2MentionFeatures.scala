/*
 * A binary feature vector for one mention pair, filled at construction by the shared generator,
 * with each feature named "prefix category value" in the given domain.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import cc.factorie.{BinaryFeatureVectorVariable,CategoricalVectorDomain}
import cc.dornetix.user.dietz.tacco.features.{BinaryOnlyFeatures, MentionContext}
import cc.dornetix.user.dietz.tacco.features.mention2mention.StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation

class Mention2MentionFeatures(val mention1:MentionContext, val mention2:MentionContext, override val domain:CategoricalVectorDomain[String]) extends BinaryFeatureVectorVariable[String] with StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation with BinaryOnlyFeatures {
  override def addFeature(prefix: String, category: String, value:String): Unit = {this += prefix + " " + category + " " + value}

  // Runs in the constructor body, so the vector is complete once construction returns.
  generateStanfordUbcPosAffinityFeatures(mention1, mention2)
}
