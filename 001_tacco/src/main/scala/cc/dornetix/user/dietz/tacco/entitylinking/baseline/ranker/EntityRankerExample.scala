/*
 * Scores how a mention string relates to a candidate entity string as a set of binary ranking
 * features, each named "prefix.category value". One shared feature generator writes into two
 * places. A cacher only registers the feature names in RankingFeatureDimensionDomain, and
 * fillDomain drives it over query–candidate pairs. The vector class adds the same names to a
 * BinaryFeatureVectorVariable. Once that domain is frozen, new vectors drop any feature name the
 * domain has not seen, so fillDomain has to run over the training pairs first.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, QueryMention}
import cc.dornetix.user.dietz.tacco.features.BinaryOnlyFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.SimpleEntityLinking

class EntityRankerExample extends EntityRanker {
  class MyRankingFeatureVector(val mention1: String, val mention2: String,
                               val domain: CategoricalVectorDomain[String])
    extends BinaryFeatureVectorVariable[String]
    with SimpleEntityLinking.SimpleEntityLinkingFeatures
    with BinaryOnlyFeatures {
      // Runs in the constructor, so each vector already holds its features as soon as it is built.
      generateSimpleEntityLinkingFeatures(mention1, mention2)
      def addFeature(prefix: String, category: String, value: String) { this += prefix + "." + category + " " + value }
      override def skipNonCategories = RankingFeatureDimensionDomain.frozen
  }
  // Only registers the feature names in the dimension domain, without building a vector
  class MyRankingFeatureDomainCacher(val domain: CategoricalVectorDomain[String])
    extends SimpleEntityLinking.SimpleEntityLinkingFeatures
    with BinaryOnlyFeatures {
      def cacheDomainFor(mention1: String, mention2: String) { generateSimpleEntityLinkingFeatures(mention1, mention2) }
      def addFeature(prefix: String, category: String, value: String) {
        domain.dimensionDomain.index(prefix + "." + category + " " + value)
      }
    }

  /**
   * The domain is fixed when the cacher is built, so fillDomain indexes into it and not into its
   * own domain argument.
   */
  val domainCacher = new MyRankingFeatureDomainCacher(RankingFeatureDimensionDomain)

  def fillDomain(domain: CategoricalDomain[String], qaPairs: Iterable[(QueryMention, CandEntity)]) {
    for ((q, c) <- qaPairs) domainCacher.cacheDomainFor(q.string, c.string)
  }

  def createFeatureVector(mention: DataMention, answer: DataEntity, otherCandidates: Seq[DataEntity])
  : MyRankingFeatureVector with RankFeatureVector =
    // Pairs are turned into features through the toString of the mention and of the answer entity.
    new MyRankingFeatureVector(mention.toString, answer.toString, RankingFeatureVectorDomain) with RankFeatureVector

}
