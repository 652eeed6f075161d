/*
 * Builds feature vectors for pairs of Wikipedia entities in neighbor linking, picks the feature
 * set from configuration, and memoizes each vector per pair. MyNeighborFeatureDomainCacher
 * registers feature names in a vector domain beforehand, either pair by pair or all at once, as
 * the feature config requires. Each ConfigNeighborLinkFeatureVector fills itself at construction,
 * and createEntityPairFeatureVector serves these vectors through a MemoMap.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink

import cc.factorie.{CategoricalDomain, CategoricalVectorDomain}
import cc.dornetix.user.dietz.tacco.data.{DataEntity, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.CandEntity
import cc.dornetix.user.dietz.tacco.features.kbentity2kbentity._
import cc.dornetix.user.dietz.tacco.features.{FeatureGenerator, InvalidFeatureValueException, MemoMap}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import ConfInfo._

class ConfigurableFeatureNeighborRanking extends NeighborhoodLinkingModel {

  /**
   * The config's callbacks only index feature names into the domain, so running it adds dimensions
   * without building any vector.
   */
  class MyNeighborFeatureDomainCacher(val domain: CategoricalVectorDomain[String]) {
    val featureSet = {
      // useCachedFeaturesE2E picks the Redis-backed config; both variants get the same feature
      // list and callbacks.
      if (useCachedFeaturesE2E) new Entity2EntityRedisFeatureConfig(neighborLinkFeatures, addFeature, addValueFeature)
      else new Entity2EntityFeatureConfig(neighborLinkFeatures, addFeature, addValueFeature)
    }

    def requiresCachingByExample = featureSet.requiresCachingByExample

    def cacheDomainFor(entity1: DataEntity, entity2: DataEntity) {
      // Any DataEntity that is not a WikipediaEntity fails the cast with ClassCastException.
      featureSet.generateFeature(entity1.asInstanceOf[WikipediaEntity], entity2.asInstanceOf[WikipediaEntity])
    }

    def cacheDomainFeatures() {
      featureSet.generateDomainFeatures()
    }

    def addFeature(prefix: String, category: String, value: String) {
      // Categorical features get one dimension per value, named as LinkFeatureVector names them,
      // e.g. prefix "p", category "c", value "v" gives "p . c v".
      domain.dimensionDomain.index(prefix + " . " + category + " " + value)
    }

    def addValueFeature(prefix: String, category: String, value: Double) = {
      // The value is left out of the name, so every numeric value of a feature shares one
      // dimension "p . c".
      domain.dimensionDomain.index(prefix + " . " + category)
    }
  }

  val neighborDomainCacher = new MyNeighborFeatureDomainCacher(NeighborLinkingFeatureDimensionDomain)

  /**
   * entityPairs is evaluated only on the per-pair path, so callers may pass an empty source;
   * features go into the cacher's domain, and the domain argument only feeds the printout.
   */
  def fillEntity2EntityDomain(domain: CategoricalDomain[String], entityPairs: ()=>Iterable[(CandEntity, CandEntity)]) {
    if (neighborDomainCacher.requiresCachingByExample) {
      for ((e1, e2) <- entityPairs()) {
        neighborDomainCacher.cacheDomainFor(e1.data, e2.data)
      }
    } else {
      neighborDomainCacher.cacheDomainFeatures()
    }

    println("Filled " + domain.filename + " with " + domain.categoryValues.mkString(","))
  }

  class ConfigNeighborLinkFeatureVector(val entity1: WikipediaEntity, val entity2: WikipediaEntity, val domainL: CategoricalVectorDomain[String]) extends LinkFeatureVector(domainL) with FeatureGenerator {
    def createFeatureConfig = {
      if (useCachedFeaturesE2E) new Entity2EntityRedisFeatureConfig(neighborLinkFeatures, addFeature, addValueFeature)
      else new Entity2EntityFeatureConfig(neighborLinkFeatures, addFeature, addValueFeature)
    }

    override def toString(): String = "FeatureNeighborLink vector: " + {
      vector.activeDomain.map(i => domain.dimensionDomain.getCategory (i).toString + " -> " + value(i)).mkString("(", "\n\t", ")")
    }

    // Runs at the end of construction, so each new vector already holds its pair's features.
    createFeatureConfig.generateFeature(entity1, entity2)
  }

  class ConfigNeighborLinkFeatureVectorImpl(entity1: WikipediaEntity, entity2: WikipediaEntity, domain: CategoricalVectorDomain[String]) extends ConfigNeighborLinkFeatureVector(entity1, entity2, domain)

  def createEntityPairFeatureVectorCache(key: (DataEntity, DataEntity)): LinkFeatureVector = key match {case (entity1, entity2) => new ConfigNeighborLinkFeatureVectorImpl(entity1.asInstanceOf[WikipediaEntity], entity2.asInstanceOf[WikipediaEntity], NeighborLinkingFeatureVectorDomain)}
  /**
   * Keys are ordered tuples, so (a, b) and (b, a) are built and stored separately.
   */
  val featureNeighborMemoMap = new MemoMap(createEntityPairFeatureVectorCache)

  def createEntityPairFeatureVector(entity1: DataEntity, entity2: DataEntity) = {
    try {
      featureNeighborMemoMap.getOrCreate(entity1, entity2)
    } catch {
      // Logs the failing pair, then rethrows so callers still see the exception.
      case e: InvalidFeatureValueException => System.err.println("InvalidFeatureValueException for entity1=" + entity1 + " entity2=" + entity2)
        throw e
    }
  }

}
