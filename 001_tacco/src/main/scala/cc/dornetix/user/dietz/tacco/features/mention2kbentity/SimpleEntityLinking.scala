/*
 * Builds binary features that compare two mention strings: exact equality, case-insensitive
 * equality, and agreement of the first and of the second character. Each feature becomes the
 * string "prefix.category value". Two consumers share one generator. FeatureVector adds the
 * strings to a factorie binary vector when it is constructed. FeatureDomainCacher only passes the
 * same strings to the domain index, which lets a domain be filled from mention pairs without
 * creating vectors.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.factorie._
import cc.dornetix.user.dietz.tacco.features.{BinaryOnlyFeatures, FeatureGenerator}

object SimpleEntityLinking {

  object SimpleEntityLinkingFeatures {
    val featurePrefix = "SimpleEntityLinkingFeatures"
    val sameName = "sameName"
    val sameNameIgnoresCase = "sameNameIgnoresCase"
    val firstLetter = "firstLetter"
    val secondLetter = "secondLetter"
  }

  trait SimpleEntityLinkingFeatures extends FeatureGenerator {
    import SimpleEntityLinkingFeatures._

    def sameStringFeatures(mention1: String, mention2: String): Unit = {
      if (mention1 == mention2) {
        addUnprefixedFeature(sameName, "")
      }
      if (mention1.equalsIgnoreCase(mention2)) {
        addUnprefixedFeature(sameNameIgnoresCase, "")
      }
      // headOption yields None for an empty string, so two empty strings count as a first-letter
      // match, while an empty and a non-empty string do not.
      if (mention1.headOption == mention2.headOption) {
        addUnprefixedFeature(firstLetter, "")
      }

      // Unlike the other checks, this one always emits a feature: the value "no" marks a mismatch.
      // For "a" and "b", both sides give None after drop(1), so they count as matching.
      if (mention1.drop(1).headOption == mention2.drop(1).headOption) {
        addUnprefixedFeature(secondLetter, "")
      } else
        addUnprefixedFeature(secondLetter, "no")
    }

    def generateSimpleEntityLinkingFeatures(mention1: String, mention2: String): Unit = {
      sameStringFeatures(mention1, mention2)
    }

    private def addUnprefixedFeature(category: String, value: String): Unit = {
      addFeature(featurePrefix, category, value)
    }
  }

  class FeatureVector(val mention1: String, val mention2: String, override val domain: CategoricalVectorDomain[String])
    extends BinaryFeatureVectorVariable[String] with SimpleEntityLinkingFeatures with BinaryOnlyFeatures {
    // Features are generated in the constructor body, so a new vector is already filled for its
    // mention pair.
    generateSimpleEntityLinkingFeatures(mention1, mention2)

    def addFeature(prefix: String, category: String, value: String) {
      // With an empty value the string ends in a space, for example
      // "SimpleEntityLinkingFeatures.sameName ".
      this += prefix + "." + category + " " + value
    }
  }

  class FeatureDomainCacher(val domain: CategoricalVectorDomain[String])
    extends SimpleEntityLinkingFeatures with BinaryOnlyFeatures {
    def cacheDomainFor(mention1: String, mention2: String) {
      generateSimpleEntityLinkingFeatures(mention1, mention2)
    }

    def addFeature(prefix: String, category: String, value: String) {
      domain.dimensionDomain.index(prefix + "." + category + " " + value)
    }
  }

}
