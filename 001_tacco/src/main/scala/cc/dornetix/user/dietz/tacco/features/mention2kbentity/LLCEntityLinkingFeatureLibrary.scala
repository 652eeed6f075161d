/*
 * Computes features that score how well a mention links to a Wikipedia entity. generateLLCFeatures
 * runs the surface features first. It then computes a link probability from anchor-text counts
 * that the implementing class supplies, takes a constant contextual score and calls three empty
 * hooks. Last, it records a weighted blend of the probability and the contextual score. All values
 * go through FeatureGenerator under the LLCEntityLinkingFeatures prefix.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data.{WikipediaEntity, ELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.LLCSurfaceEntityLinking.LLCSurfaceEntityLinkingFeatures

object LLCEntityLinkingFeatureLibrary {

  object LLCEntityLinkingFeatures {
    val featurePrefix = "LLCEntityLinkingFeatures"

    val linkProb = "LINK_PROB"
    val linkCombo = "LINK_COMBO"

    val linkComboWeight = 0.5
  }

  trait LLCEntityLinkingFeatures extends FeatureGenerator with LLCSurfaceEntityLinkingFeatures {

    import LLCEntityLinkingFeatures._

    def relatedEntitiesFromContext(context: String, level: String): Seq[(String, Int)]

    /**
     * linkProbFeature divides this count by anchorIndexTotalCount, so it should not exceed that
     * total if the result is to stay within [0,1].
     */
    def anchorIndexGetCount(anchortext: String, entity: String): Int

    def anchorIndexTotalCount(anchortext: String): Int

    def linkProbFeature(mention: ELQuery, entity: WikipediaEntity): Double = {
      // Throws ClassCastException when the mention is not a MentionWithContext.
      val anchortext = mention.asInstanceOf[MentionWithContext].name

      val pairCount = anchorIndexGetCount(anchortext, entity.name)
      val totalCount = anchorIndexTotalCount(anchortext)

      // A name never seen as anchor text (total of zero) has link probability 0.
      val linkP =
        // For example, a pair count of 30 with a total of 120 gives 0.25.
        if (totalCount == 0) 0.0 else pairCount.toDouble / totalCount

      // The feature is stored as a percentage (25 for 0.25). The raw fraction is returned, and
      // addLinkCompoFeature consumes that fraction.
      val percent = 100 * linkP
      addUnprefixedValueFeature(linkProb, percent)
      linkP
    }

    def contextualFeatures(mention: ELQuery, entity: WikipediaEntity): Double = {
      1.0 // constant placeholder for the contextual similarity
    }

    def semanticFeatures(mention: ELQuery, entity: WikipediaEntity): Unit = {}

    def sourcesFeatures(mention: ELQuery, entity: WikipediaEntity): Unit = {}

    def otherFeatures(mention: ELQuery, entity: WikipediaEntity): Unit = {}

    private def addUnprefixedFeature(category: String, value: String): Unit = {
      addFeature(featurePrefix, category, value)
    }

    private def addUnprefixedValueFeature(category: String, value: Double): Unit = {
      addValueFeature(featurePrefix, category, value)
    }

    def addLinkCompoFeature(linkProb: Double, linkSim: Double): Unit = {
      val linkComboScore =
        // With weight 0.5, a link probability of 0.25 and a contextual score of 1.0 give 0.625.
        linkComboWeight * linkProb + (1.0 - linkComboWeight) * linkSim
      addUnprefixedValueFeature(linkCombo, linkComboScore)
    }

    def generateLLCFeatures(mention: ELQuery, entity: WikipediaEntity) {
      // world knowledge
      generateSurfaceLLCFeatures(mention, entity)

      // domain features
      val linkProb = linkProbFeature(mention, entity)
      // This is 1.0 unless an implementing class overrides contextualFeatures.
      val linkSim = contextualFeatures(mention, entity)
      semanticFeatures(mention, entity)
      sourcesFeatures(mention, entity)
      otherFeatures(mention, entity)

      // combo
      addLinkCompoFeature(linkProb, linkSim)
    }
  }

}
