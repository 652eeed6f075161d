/*
 * Computes features that measure how much of a mention's context appears in a candidate Wikipedia
 * entity's normalized full text. generatePseudoEntityLinkingFeatures loads and normalizes the
 * entity document, builds coref and NER contexts for the mention, and picks up to five sentences
 * that contain the mention. For three NER sets (all, sentence-filtered, k closest) it calls
 * checkCands twice, once with uniform weights and once with discounted weights. checkCands counts
 * NER names, distinct sentence words and sentence bigrams found in the entity text and emits them
 * as value features. main runs this once on a fixed mention and entity and prints the collected
 * features.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, TacELQuery2, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.GalagoCandidateGenerator
import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.entitylinking.cand.{NaiveQueryContextBuilder, NlpQueryContextBuilder, PseudoRelevanceNerReweighter}
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.{FeatureGenerator, FeatureSetup}
import cc.dornetix.user.dietz.tacco.features.util.WikiXmlTextExtractor
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import edu.umass.ciir.memindex.Query
import edu.umass.ciir.models.StopWordList

import scala.collection.mutable

object PseudoFeatureLib {

  /**
   * Feature set for NE candidates
   */
  object PseudoEntityLinkingFeatures {
    /**
     * Prefix passed with every feature emitted through addUnprefixedValueFeature and
     * addUnprefixedFeature.
     */
    val featurePrefix = "PseudoFeatures"

    def normalizeName(name: String) = TextNormalizer.normalizeText(name)

    /**
     * True only when the trimmed string is longer than two characters and at least one
     * whitespace-separated token, lowercased, is not a stopword; "ab" fails on length alone.
     */
    def notShortNorOnlyStopwords(string: String): Boolean = {
      string.trim.length > 2 && (string.split("\\s+").exists(token => !StopWordList.isStopWord(token.toLowerCase)))
    }

  }

  trait PseudoEntityLinkingFeatures extends FeatureGenerator {

    import PseudoEntityLinkingFeatures._

    /**
     * Every feature name ends in a variant suffix such as "uniform-allNers" or
     * "discount-kClosestNers", so one call emits up to six groups of features.
     */
    def generatePseudoEntityLinkingFeatures(mention: TacELQuery with MentionWithContext, entity: WikipediaEntity) {
      val searcher = KnowledgeBaseSearcher.getSearcher
      val document = searcher.getDocument(entity.title, ConfInfo.fetchGalagoParsedDocument).document
      val entityFulltext = TextNormalizer.normalizeText(WikiXmlTextExtractor.extractText(document))
      // The cast fails with ClassCastException unless the runtime mention is a TacELQuery2.
      val tacQuery = mention.asInstanceOf[TacELQuery2]
      val corefContextBuilder = new NaiveQueryContextBuilder()
      val corefContext = corefContextBuilder.buildContext(tacQuery)
      val nerContextBuilder = new NlpQueryContextBuilder()
      val nerContext = nerContextBuilder.buildContext(tacQuery)
      val nerReweighter = new PseudoRelevanceNerReweighter()
      val normSentences = nerReweighter.getNormSentences(tacQuery)
      val allNers = nerContext.allNersSorted
      val sentenceFilteredNers = nerReweighter.sentenceFilterNers(tacQuery, nerContext.allNersSorted, nerContext.altNames, normSentences)
      // Takes the first nerNeighborQueryK entries of the sorted list, or all of them if the list
      // is shorter.
      val kClosstNers = nerContext.allNersSorted.take(ConfInfo.nerNeighborQueryK)

      val normQuery = TextNormalizer.normalizeText(mention.name)
      // Keeps at most five normalized sentences that contain the normalized mention name. A
      // sentence over 200 characters is cut at the first space found at or after index 200, if any.
      val selectedSentences = normSentences.filter(_.contains(normQuery)).take(5).map(sent => if (sent.length > 200) {
        // For a 250-character sentence whose first space at or after index 200 is at 210, this
        // keeps characters 0 to 209 and drops the space; with no such space the whole sentence is
        // kept.
        sent.substring(0, if (sent.indexOf(" ", 200) < 0) sent.length else sent.indexOf(" ", 200))
      } else {
        sent
      })

      println("F: enriching query with sentences:\n" + selectedSentences.mkString("\n"))

      // scores the entity text against uniform and discounted weights of the given context NERs
      def checkCombinations(setOfContextNers: Seq[String], nerParam: String, discountNerWeights: Map[String, Double]) {
        // Uniform weights are recomputed for each NER set, unlike the discounted weights passed
        // in.
        val uniformNerWeights: Map[String, Double] = nerReweighter.buildTrivialReweights(tacQuery, setOfContextNers, corefContext.altNames)

        // Dropping NaN weights keeps them out of the weighted sums in checkCands, where one NaN
        // would make every weighted feature NaN.
        val uniformNerWeightNoStop = uniformNerWeights.filter(entry => notShortNorOnlyStopwords(entry._1) && !entry._2.isNaN())
        val discountNerWeightNoStop = discountNerWeights.filter(entry => notShortNorOnlyStopwords(entry._1) && !entry._2.isNaN())

        {
          val galagoQuery = new Query(mention.queryId, mention.name, 10)
          checkCands(galagoQuery, corefContext.altNames, uniformNerWeightNoStop, selectedSentences, entity, entityFulltext, "uniform-" + nerParam)
        }

        {
          val galagoQuery = new Query(mention.queryId, mention.name, 10)
          checkCands(galagoQuery, corefContext.altNames, discountNerWeightNoStop, selectedSentences, entity, entityFulltext, "discount-" + nerParam)

        }

      }

      // Discounted weights are computed once over all NERs; the two later calls reuse them,
      // filtered to the names in their own NER subset.
      val discountNerWeights = nerReweighter.reweighNersWithPseudorel(tacQuery, allNers, corefContext.altNames, selectedSentences)

      // using all ners and discount
      checkCombinations(allNers, "allNers", discountNerWeights)

      // using sentence filter and discount
      checkCombinations(sentenceFilteredNers, "sentenceFilteredNers", discountNerWeights.filter(entry => sentenceFilteredNers.contains(entry._1)))

      // using kclosest
      checkCombinations(kClosstNers, "kClosestNers", discountNerWeights.filter(entry => kClosstNers.contains(entry._1)))

    }

    /**
     * Each of the three feature groups is emitted only when its set is non-empty, so an empty set
     * leaves those features absent rather than zero.
     */
    def checkCands(galagoQuery: Query, altNames: Seq[String], nerWeightNoStop: Map[String, Double], selectedSentences: Seq[String], entity: WikipediaEntity, entityFulltext: String, pseudorelParam: String) {

      // Keys are normalized here; two names that normalize to the same string collapse into one
      // map entry that keeps the later weight.
      val normNerWeight = nerWeightNoStop.map(entry => (TextNormalizer.normalizeText(entry._1), entry._2))
      var numContainedNers = 0
      var numContainedNersTf = 0
      var numContainedNersTfWeighted = 0.0
      var numContainedNersWeighted = 0.0
      // Divisor for every Norm feature; the check below keeps it from being zero.
      val maxNer = normNerWeight.size

      if (maxNer > 0) {
        normNerWeight.filter(_ != null).foreach { case (ner, weight) =>
          // Plain substring test, so a name also matches inside a longer word.
          if (entityFulltext.contains(ner)) {
            numContainedNers += 1
            numContainedNersWeighted += weight
            // The occurrence count is the number of split parts minus one; the limit -1 keeps the
            // trailing empty parts, so "x-y-".split("-", -1) gives 3 parts and 2 occurrences.
            val occurences = entityFulltext.split(ner, -1).length - 1
            numContainedNersTf += occurences
            numContainedNersTfWeighted += weight * occurences
          }
        }

        addUnprefixedValueFeature("numContainedNers-" + pseudorelParam, 1.0 * numContainedNers)
        // With 3 of 4 NERs contained this gives 0.75.
        addUnprefixedValueFeature("numContainedNersNorm-" + pseudorelParam, 1.0 * numContainedNers / maxNer)
        addUnprefixedValueFeature("numContainedNersTf-" + pseudorelParam, 1.0 * numContainedNersTf)
        addUnprefixedValueFeature("numContainedNersTfNorm-" + pseudorelParam, 1.0 * numContainedNersTf / maxNer)
        addUnprefixedValueFeature("numContainedNersTfWeighted-" + pseudorelParam, 1.0 * numContainedNersTfWeighted)
        // Weights 0.5 and 2.0 occurring 3 and 1 times give 1.5 + 2.0 = 3.5, which becomes 0.875
        // over four NERs.
        addUnprefixedValueFeature("numContainedNersTfWeightedNorm-" + pseudorelParam, 1.0 * numContainedNersTfWeighted / maxNer)
        addUnprefixedValueFeature("numContainedNersWeighted-" + pseudorelParam, 1.0 * numContainedNersWeighted)
        addUnprefixedValueFeature("numContainedNersWeightedNorm-" + pseudorelParam, 1.0 * numContainedNersWeighted / maxNer)
      }

      {
        // Words from all selected sentences are normalized, split on single spaces and
        // deduplicated before being counted against the entity text.
        val sentenceTerms = selectedSentences.flatMap(sent => TextNormalizer.normalizeText(sent).split(" ")).distinct
        var numContainedSentterms = 0
        var numContainedSenttermsTf = 0
        val maxSentTerms = sentenceTerms.length

        if (maxSentTerms > 0) {
          sentenceTerms.foreach { case (sentWord) =>
            if (entityFulltext.contains(sentWord)) {
              numContainedSentterms += 1
              val occurences = entityFulltext.split(sentWord, -1).length - 1
              numContainedSenttermsTf += occurences
            }
          }

          addUnprefixedValueFeature("numContainedSentterms-" + pseudorelParam, 1.0 * numContainedSentterms)
          addUnprefixedValueFeature("numContainedSenttermsTf-" + pseudorelParam, 1.0 * numContainedSenttermsTf)
          addUnprefixedValueFeature("numContainedSenttermsNorm-" + pseudorelParam, 1.0 * numContainedSentterms / maxSentTerms)
          addUnprefixedValueFeature("numContainedSenttermsTfNorm-" + pseudorelParam, 1.0 * numContainedSenttermsTf / maxSentTerms)
        }
      }

      {
        // sliding(2) joins adjacent words within each sentence, so "a b c" yields "a b" and "b c";
        // a one-word sentence yields that word alone.
        val sentenceBigramsTerms = selectedSentences.flatMap(sent => TextNormalizer.normalizeText(sent).split(" ").sliding(2).map(ss => ss.mkString(" "))).distinct
        var numContainedSentBigrams = 0
        var numContainedSentBigramsTf = 0
        val maxSentBigrams = sentenceBigramsTerms.length

        if (maxSentBigrams > 0) {
          sentenceBigramsTerms.foreach { case (sentBigram) =>
            if (entityFulltext.contains(sentBigram)) {
              numContainedSentBigrams += 1
              val occurences = entityFulltext.split(sentBigram, -1).length - 1
              numContainedSentBigramsTf += occurences
            }
          }

          addUnprefixedValueFeature("numContainedSentBigrams-" + pseudorelParam, 1.0 * numContainedSentBigrams)
          addUnprefixedValueFeature("numContainedSentBigramsTf-" + pseudorelParam, 1.0 * numContainedSentBigramsTf)
          addUnprefixedValueFeature("numContainedSentBigramsNorm-" + pseudorelParam, 1.0 * numContainedSentBigrams / maxSentBigrams)
          addUnprefixedValueFeature("numContainedSentBigramsTfNorm-" + pseudorelParam, 1.0 * numContainedSentBigramsTf / maxSentBigrams)
        }
      }

    }

    private def addUnprefixedFeature(category: String, value: String) {
      addFeature(featurePrefix, category, value)
    }

    /**
     * Routes the value to the FeatureGenerator's addValueFeature under featurePrefix.
     */
    private def addUnprefixedValueFeature(category: String, value: Double) {
      addValueFeature(featurePrefix, category, value)
    }

  }

  def main(args: Array[String]) {
    // Collects every feature emitted during the run in main.
    val featureMap = mutable.Map[String, Double]()
    val prefixSeparator = " . "

    // fake feature generator
    def addFeatureCall(prefix: String, category: String, value: String) {
      // A string feature becomes a key of the form prefix + " . " + category + "=" + value, stored
      // with value 1.0.
      featureMap += ((prefix + prefixSeparator + category + "=" + value) -> 1.0)
    }
    def addFeatureValueCall(prefix: String, category: String, value: Double) {
      // A value feature is keyed by prefix and category alone, so a repeated key overwrites the
      // earlier value.
      featureMap += ((prefix + prefixSeparator + category) -> value)
    }

    val candidateGenerator = new GalagoCandidateGenerator
    val entity = candidateGenerator.getDocumentAsEntity("American_Broadcasting_Company")
    println("got entity")
    val mention: TacELQuery with MentionWithContext = new TacELQueryImpl("eng-NG-31-101177-10944212", "ORG", "EL_00012", "ABC", "NIL")
    println("got mention")

    // The two local functions are handed to FeatureSetup, and the trait mixed into it supplies the
    // feature logic.
    val umassPseudoFeatures = new FeatureSetup(addFeatureCall, addFeatureValueCall) with PseudoEntityLinkingFeatures
    println("got features set up")
    // entity.get throws if the candidate generator returned no document for the title.
    umassPseudoFeatures.generatePseudoEntityLinkingFeatures(mention, entity.get)
    println("generated features")
    // Prints features in lexicographic order of their keys.
    featureMap.keySet.toList.sortWith((s1, s2) => s1 < s2).map(p => println(p + "=" + featureMap.get(p).get))
    println("end of message")
  }

  /**
   * Prints the feature as prefix.category = value instead of storing it.
   */
  def addFeature(prefix: String, category: String, value: String) {
    println(prefix + "." + category + " = " + value)
  }
}
