/*
 * Two knowledge-base entities are compared by their text. entityText looks up each entity's
 * document in the tackb index by its title, extracts the text and normalizes it. The trait then
 * emits six value features under one prefix through addValueFeature: four language-model
 * similarities of the two texts and two whole-word name counts. generateUMassTextDomainfeatures
 * emits the same six categories with 0.0. The object holds the names and helpers, and the trait
 * imports them.
 */
package cc.dornetix.user.dietz.tacco.features.kbentity2kbentity

import cc.dornetix.user.dietz.tacco.data.WikipediaEntity
import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator
import cc.dornetix.user.dietz.tacco.features.util.{LanguageModelFeatures, WikiXmlTextExtractor}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

object UMassTexEntity2EntityFeatureLib {

  /**
   * Text features of two knowledge-base entities: the language-model similarities of their
   * documents and how often each one's name occurs in the other's text.
   */
  object UMassTexEntity2EntityFeatures {
    val featurePrefix = "UMassTextEntity2EntityFeatures"

    val cosineFeature = "cosineFeature"
    val kldivergenceFeature = "klfFeature"
    val jsdivergenceFeature = "jsdivergenceFeature"
    val jaccardFeature = "jaccardFeature"
    val name1InText2 = "name1InText2"
    val name2InText1 = "name2InText1"

    def allUnprefixedFeatureCategories: Seq[String] =
      Seq(cosineFeature, kldivergenceFeature, jsdivergenceFeature, jaccardFeature, name1InText2, name2InText1)

    def entityText(entity: WikipediaEntity): String =
      // The document is looked up by the entity's title. Whether it comes back parsed depends on
      // ConfInfo.fetchGalagoParsedDocument.
      TextNormalizer.normalizeText(WikiXmlTextExtractor.extractText(KnowledgeBaseSearcher.getSearcher.getDocument(entity.title, ConfInfo.fetchGalagoParsedDocument).document))

    /** occurrences of the normalized name as whole words of the normalized text */
    def nameCount(name: String, normText: String): Int = {
      val normName = TextNormalizer.normalizeText(name)
      // Spaces are padded around the text so that matches at either end count, and each window of
      // name length plus two is compared with the spaced name. For example, text "a ab a" with
      // name "a" is padded to " a ab a ", which gives 2 matches, because "ab" does not match.
      // Overlapping occurrences such as "a a" also give 2. An empty name would match every double
      // space, so it returns 0 instead.
      if (normName.isEmpty) 0 else (" " + normText + " ").sliding(normName.length + 2).count(_ == " " + normName + " ")
    }
  }

  trait UMassTexEntity2EntityFeatures extends FeatureGenerator {

    import UMassTexEntity2EntityFeatures._

    /** Every pair emits the same categories, so the domain is filled from them alone. */
    val requiresCachingByExample = false

    private def addUnprefixedValueFeature(category: String, value: Double): Unit = {
      addValueFeature(featurePrefix, category, value)
    }

    /**
     * This gives every category 0.0, which registers in the domain the same keys that a real pair
     * emits.
     */
    def generateUMassTextDomainfeatures: Unit = {
      for (category <- allUnprefixedFeatureCategories) {
        addUnprefixedValueFeature(category, 0.0)
      }
    }

    /**
     * Each entity's text is fetched and normalized once per call. That one text serves both the
     * similarity measures and the name count against the other entity.
     */
    def generateUMassTextEntityLinkingFeatures(entity1: WikipediaEntity, entity2: WikipediaEntity): Unit = {
      val text1 = entityText(entity1)
      val text2 = entityText(entity2)
      val sim = LanguageModelFeatures.computeLmSimilarity(text1, text2, smoothing = true)
      addUnprefixedValueFeature(cosineFeature, sim.cosine)
      addUnprefixedValueFeature(kldivergenceFeature, sim.klDivergence)
      addUnprefixedValueFeature(jsdivergenceFeature, sim.jsDivergence)
      addUnprefixedValueFeature(jaccardFeature, sim.jaccard)
      // The count is not symmetric: entity1's name is counted in entity2's text, and the next line
      // does the reverse.
      addUnprefixedValueFeature(name1InText2, nameCount(entity1.name, text2))
      addUnprefixedValueFeature(name2InText1, nameCount(entity2.name, text1))
    }
  }

}
