/*
 * Generates LLC entity-linking features for a mention and a candidate entity, with anchor-index
 * counts stubbed to 0 and context entities stubbed to empty. It does this in two ways: building a
 * binary feature vector, or only registering each feature name in a vector domain's dimension
 * domain. Both use the same name form, prefix.category value, so a cacher run over pairs fills the
 * vocabulary that vectors built on the same domain index into.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.factorie.{BinaryFeatureVectorVariable, CategoricalDomain, CategoricalVectorDomain}
import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.features.BinaryOnlyFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.LLCEntityLinkingFeatureLibrary.LLCEntityLinkingFeatures

object TestLLCEntityLinking {

  /**
   * Features are generated in the constructor, so a new instance is already filled. Features that
   * depend on anchor counts or related entities always see zero or nothing here.
   */
  class FeatureVector(val mention: TacELQuery, val entity: WikipediaEntity, val domain: CategoricalVectorDomain[String]) extends BinaryFeatureVectorVariable[String] with LLCEntityLinkingFeatures with BinaryOnlyFeatures {
    def addFeature(prefix: String, category: String, value: String) {
      // For example, prefix LLC, category name and value exact give the string "LLC.name exact",
      // which is added as one active binary dimension.
      this += prefix + "." + category + " " + value
    }

    def anchorIndexGetCount(anchortext: String, docId: String): Int = {
      0
    }

    def relatedEntitiesFromContext(name: String, docId: String): Seq[Nothing] = {
      Seq()
    }

    def anchorIndexTotalCount(anchortext: String): Int = {
      0
    }

    generateLLCFeatures(mention, entity)

  }

  object FeatureDimensionDomain extends CategoricalDomain[String]

  object FeatureVectorDomain extends CategoricalVectorDomain[String] {
    /**
     * Points this domain's dimensions at the shared FeatureDimensionDomain, so the cacher and the
     * vectors built with FeatureVectorDomain index the same strings.
     */
    override lazy val dimensionDomain = FeatureDimensionDomain
  }

  class FeatureDomainCacher(val domain: CategoricalVectorDomain[String]) extends LLCEntityLinkingFeatures with BinaryOnlyFeatures {
    def cacheDomainFor(mention: TacELQuery, entity: WikipediaEntity) {
      generateLLCFeatures(mention, entity)
    }

    def relatedEntitiesFromContext(name: String, docId: String): Seq[Nothing] = {
      Seq()
    }

    def anchorIndexGetCount(anchortext: String, docId: String): Int = {
      0
    }

    def anchorIndexTotalCount(anchortext: String): Int = {
      0
    }

    def addFeature(prefix: String, category: String, value: String): Unit = {
      // This only indexes the string, which grows the dimension domain without creating a vector.
      // A string seen before keeps its existing index.
      domain.dimensionDomain.index(prefix + "." + category + " " + value)
    }

  }

}
