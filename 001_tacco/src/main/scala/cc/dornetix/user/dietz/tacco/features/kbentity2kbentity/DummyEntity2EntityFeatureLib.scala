/*
 * Computes a placeholder similarity feature for pairs of knowledge-base entities: the number of
 * distinct characters their string forms share. Values are recorded through FeatureGenerator's
 * addValueFeature under one fixed prefix. generateDummyDomainfeatures writes 0.0 for each category
 * listed in allUnprefixedFeatureCategories.
 */
package cc.dornetix.user.dietz.tacco.features.kbentity2kbentity

import cc.dornetix.user.dietz.tacco.data.WikipediaEntity
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator

object DummyEntity2EntityFeatureLib {

  object DummyEntity2EntityFeatures {
    val featurePrefix = "DummyLinkNeighborhoodEnity2EntityFeatures"

    val sameLetters = "sameLetters"

    def normalizeName(name: String): String = TextNormalizer.normalizeText(name)


    /**
     * Each name listed here gets a 0.0 value from generateDummyDomainfeatures.
     */
    def allUnprefixedFeatureCategories: Seq[String] = {
      Seq(
        sameLetters
      )
    }

  }

  trait DummyEntity2EntityFeatures extends FeatureGenerator {
    val requiresCachingByExample = false

    import DummyEntity2EntityFeatures._


    private def addUnprefixedFeature(category: String, value: String): Unit = {
      addFeature(featurePrefix, category, value)
    }

    private def addUnprefixedValueFeature(category: String, value: Double): Unit = {
      addValueFeature(featurePrefix, category, value)
    }


    def generateDummyDomainfeatures(): Unit = {
      for (category <- allUnprefixedFeatureCategories) {
        addUnprefixedValueFeature(category, 0.0)
      }
    }

    def generateDummyFeatures(entity1: WikipediaEntity, entity2: WikipediaEntity) {
      // Counts distinct, case-sensitive characters, not repeats. For example, toString values
      // "Paris" and "Pisa" share {P,a,i,s}, so the count is 4.
      val sameLettersCount = entity1.toString.toCharArray.toSet.intersect(entity2.toString.toCharArray.toSet).size
      addUnprefixedValueFeature(sameLetters, sameLettersCount)
    }

  }

}
