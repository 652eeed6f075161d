/*
 * Turns two Wikifier scores for a mention and a candidate Wikipedia entity into real-valued
 * features. The mention is cast to TacELQuery2 to reach its full text and to TacELQuery to reach
 * its entity type. WikifierCandidateGenerator.getScores returns a pair. Its first element becomes
 * the ranker feature and its second the linker feature, both under one shared prefix.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data.{ELQuery, TacELQuery, TacELQuery2, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator
import cc.dornetix.user.dietz.tacco.wikifier.WikifierCandidateGenerator

object WikifierEntityLinkingFeatureLib {

  object WikifierEntityLinkingFeatures {
    val featurePrefix = "WikifierEntityLinkingFeatures"

    val rankerScore = "rankerScoreFeature"
    val linkerScore = "linkerScoreFeature"

    def normalizeName(name: String) = TextNormalizer.normalizeText(name)
  }

  trait WikifierEntityLinkingFeatures extends FeatureGenerator {

    def generateWikifierFeatures(mention: ELQuery with MentionWithContext, entity: WikipediaEntity) {
      // A mention of any other runtime type fails here with a ClassCastException, before any
      // feature is added.
      val mention2 = mention.asInstanceOf[TacELQuery2]
      val scores = WikifierCandidateGenerator.getScores(mention2.fullText, mention.queryId, mention.docId, mention.name, mention.asInstanceOf[TacELQuery].enttype, entity.docId)

      import WikifierEntityLinkingFeatures._
      // Both features share featurePrefix, so only their category names tell them apart.
      addUnprefixedValueFeature(rankerScore, scores._1)
      addUnprefixedValueFeature(linkerScore, scores._2)
    }

    /**
     * Adds exactly the ranker and linker score features for this pair.
     */
    def generateWikifierEntityLinkingFeatures(mention: ELQuery with MentionWithContext, entity: WikipediaEntity, otherCands: Seq[WikipediaEntity]) {
      generateWikifierFeatures(mention, entity)
    }

    private def addUnprefixedFeature(category: String, value: String) {
      addFeature(WikifierEntityLinkingFeatures.featurePrefix, category, value)
    }

    /**
     * Fixes the prefix, so every value feature from this trait carries the same one.
     */
    private def addUnprefixedValueFeature(category: String, value: Double) {
      addValueFeature(WikifierEntityLinkingFeatures.featurePrefix, category, value)
    }
  }

}
