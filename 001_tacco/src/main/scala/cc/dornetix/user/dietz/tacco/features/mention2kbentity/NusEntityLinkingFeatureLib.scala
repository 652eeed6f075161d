/*
 * Computes string-similarity features between a mention name and a candidate Wikipedia entity
 * name, and records them through the FeatureGenerator add methods under one shared prefix. The
 * companion object holds the category names plus helpers for name normalization and
 * document-frequency weights. The entry method runs the surface comparison twice, first on
 * normalized names and then on raw names. Each run emits binary flags for exact, prefix and suffix
 * matches, and numeric values for word overlap and character edit distance.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data.{ELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator
import cc.dornetix.user.dietz.tacco.features.util.ConvertTermCounts2

object NusEntityLinkingFeatureLib{
  object NusEntityLinkingFeatures {
    val featurePrefix = "NusEntityLinkingFeatures"
    val surfaceMatch = "surfaceMatch"
    val substringMatch1 = "substringMatch1"
    val substringMatch2 = "substringMatch2"
    val wordMatch = "wordMatch"
    val wordMiss = "wordMiss"
    val editDistance = "editDistance"
    val wikipediaSource = "wikipediaSource"
    val stringMatch = "stringMatch"
    val bagOfWords = "bagOfWords"
    val similarityRank = "similarityRank"
    val coOccurringNEs = "coOccurringNEs"
    val neType = "neType"
    val neTypeCombi = "neTypeCombi"
    val neTacType = "neTacType"
    val neTacTypeCombi = "neTacTypeCombi"
    val topicSimilarity = "topicSimilarity"

    def normalizeName(name:String):String = TextNormalizer.normalizeText(name)
    // inverse document frequency, smoothed by one
    def fetchIdfBatch(terms: Seq[String]): Map[String, Double] = ConvertTermCounts2.getDocFreq(terms).map{case(t,c) => (t,1.0/(c+1))}
  }

  trait NusEntityLinkingFeatures extends FeatureGenerator {

    import NusEntityLinkingFeatures._
    def surfaceFeatures(mention:String, entity:String, normalized:Boolean): Unit ={
      // The suffix keeps the normalized and raw runs apart, so the same category can be recorded
      // twice without the two colliding.
      val ext = if(normalized) " norm" else " raw"
      if(mention.equals(entity))
        addUnprefixedFeature(surfaceMatch + ext, "")

      // A mention equal to the entity name also passes the prefix and suffix tests, so an exact
      // match sets all three flags. An empty mention passes both tests against any entity.
      if(entity.startsWith(mention))
        addUnprefixedFeature(substringMatch1 + ext, "")

      if(entity.endsWith(mention))
        addUnprefixedFeature(substringMatch2 + ext, "")

      // Tokens come from splitting on a single space, and duplicate words collapse in the sets.
      // Runs of spaces would produce an empty-string token.
      val mSet = mention.split(" ").toSet
      val eSet = entity.split(" ").toSet

      val wordMatchNum = mSet.intersect(eSet).size
      // This is the size of the symmetric difference. For mention "new york" and entity "new york
      // city", 2 words match and the miss count is 0 + 1 = 1.
      val wordMissNum = mSet.size - wordMatchNum + eSet.size - wordMatchNum
      addUnprefixedValueFeature(wordMatch+ext, 1.0 * wordMatchNum)
      addUnprefixedValueFeature(wordMiss + ext, 1.0 * wordMissNum)

      val dist = cc.factorie.app.strings.editDistance(mention,entity)
      addUnprefixedValueFeature(editDistance + ext, 1.0 * dist)
    }

    def sourceFeatures(): Unit ={
      //Todo implement features
    }

    def generateNusEntityLinkingFeatures(mention: ELQuery with MentionWithContext, entity: WikipediaEntity, otherCands:Seq[WikipediaEntity]): Unit = {
      // The normalized comparison runs before the raw one, and each gets its own suffix.
      surfaceFeatures(normalizeName(mention.name),normalizeName(entity.name),normalized = true)
      surfaceFeatures(mention.name,entity.name,normalized = false)
      sourceFeatures()
    }

    /**
     * Every binary feature from this trait goes under featurePrefix, and the value is an empty
     * string.
     */
    private def addUnprefixedFeature(category: String, value: String): Unit = {
      addFeature(featurePrefix, category, value)
    }

    private def addUnprefixedValueFeature(category: String, value: Double): Unit = {
      addValueFeature(featurePrefix, category, value)
    }
  }
}
