/*
 * Computes pairwise features for two article mentions and records them as named features under one
 * shared prefix. The trait compares the mentions' NER types, how much the entity names and types
 * of their articles overlap, and how much their stem and word vocabularies overlap.
 * generateLLCCorefFeatures runs a fixed sequence of these generators, and each one reports through
 * two private helpers that call addFeature or addValueFeature. The concrete class defines
 * addFeature as adding a "prefix category value" string to itself and runs the generators in its
 * constructor.
 */
package cc.dornetix.user.dietz.tacco.features.mention2mention

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.ArticleMention
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.{BinaryOnlyFeatures, FeatureGenerator}
import cc.dornetix.user.dietz.tacco.features.data.MongoToken
import cc.dornetix.user.dietz.tacco.nlp.NerStripper

import scala.collection.JavaConversions._

trait LLCArticleMention extends ArticleMention {
  def entityNamesInArticle: Seq[String]
  def entityNerTypesInArticle: Seq[String]
  def tfidfStemVector: Map[String, Double]
  /**
   * Collects the words of the context tokens into a set, so repeated words count once and their
   * frequency is lost.
   */
  def bagOfWords:Set[String] = {
    val tokenseq: IndexedSeq[MongoToken] = contextTokens.tokenseq
    val normWords: Seq[String] = tokenseq.map(token => token.getWord)
    normWords.toSet
  }

}

object LLCMentionCoref {
  def normalizeName(name:String):String = {
    TextNormalizer.normalizeText(name)
  }

  val featurePrefix = "LLCMentionCoref"
  val UNK = "O"
  val PER = "PERSON"
  val ORG = "ORGANIZATION"
  val GPE = "LOCATION"

  val sameEntityType = "sameEntityType"
  val unknownEntityType = "unknownEntityType"
  val conflictEntityType = "conflictEntityType"

  val entityNameRatio = "entityNameRatio"
  val entityTypeRatio = "entityTypeRatio"

  val cosinePorterTdifd = "cosinePorterTdifd"
  val cosineBinaryBow = "cosineBinaryBow"

  val phraseEquivalent = "phraseEquivalent"
  val phraseConflict = "phraseConflict"
  val phraseSubset = "phraseSubset"
}

trait LLCMentionCoref extends FeatureGenerator {

  val nerStripper = new NerStripper

  /**
   * Adds exactly one of three indicators, and an unknown type takes precedence: PERSON against O
   * yields unknownEntityType, not conflictEntityType.
   */
  def entityTypeFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention): Unit = {
    if(mention1.ner == LLCMentionCoref.UNK || mention2.ner == LLCMentionCoref.UNK) {
      addUnprefixedFeature(LLCMentionCoref.unknownEntityType, "") // add feature indicating that one type is unknown
    }else if(mention1.ner  == mention2.ner) {
      addUnprefixedFeature(LLCMentionCoref.sameEntityType, "") // add feature indicating that the types agree
    }else{
      addUnprefixedFeature(LLCMentionCoref.conflictEntityType, "") // add feature indicating conflict
    }
  }

  def entityTypeContextFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention): Unit = {

    // Mentions from the same document get both ratios fixed at 1.0, and their article entity lists
    // are never read.
    if(mention1.docId == mention2.docId){
      addUnprefixedValueFeature(LLCMentionCoref.entityNameRatio, 1.0)
      addUnprefixedValueFeature(LLCMentionCoref.entityTypeRatio, 1.0)
      // if the links are from the same article, assume some agreement
    }else{
      // share of common elements among all elements of both sets; 0 when both sets are empty
      def ratio(set1:Set[String],set2:Set[String]):Double = { if (set1.isEmpty && set2.isEmpty) 0.0 else set1.intersect(set2).size.toDouble / set1.union(set2).size}
      // Names pass through normalizeName before entering the set, so the ratio counts matches
      // between normalized forms.
      val setOfNames1 = mention1.entityNamesInArticle.map(LLCMentionCoref.normalizeName(_)).toSet
      val setOfNames2 = mention2.entityNamesInArticle.map(LLCMentionCoref.normalizeName(_)).toSet
      val nameRatio = ratio(setOfNames1,setOfNames2)

      val setOfTypes1 = mention1.entityNerTypesInArticle.toSet
      val setOfTypes2 = mention2.entityNerTypesInArticle.toSet
      val typeRatio = ratio(setOfTypes1,setOfTypes2)

      addUnprefixedValueFeature(LLCMentionCoref.entityNameRatio, nameRatio)
      addUnprefixedValueFeature(LLCMentionCoref.entityTypeRatio, typeRatio)
    }
  }

  def entityLinkingFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention): Unit = {}

  def termSimilarityFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention): Unit = {
    cosinePorterTfdifFeatures(mention1,mention2)
    cosineBinaryBowFeatures(mention1,mention2)

  }

  def cosinePorterTfdifFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention): Unit = {
    // Multiplies the weights of stems that appear in both vectors; stems missing from either
    // vector contribute nothing. For example, {x:0.5, y:1.0} against {x:2.0} gives a single
    // product of 1.0.
    val stemProds = for (t <- mention1.tfidfStemVector; if(t!=null); if mention2.tfidfStemVector.contains(t._1))
      yield t._2 * mention2.tfidfStemVector(t._1)

    val cosineStems = stemProds.sum

    addUnprefixedValueFeature(LLCMentionCoref.cosinePorterTdifd, cosineStems)
  }

  def cosineBinaryBowFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention): Unit = {
     // Counts the distinct words the two contexts share, and this integer count is recorded as the
     // feature value.
     val binaryCosine = mention1.bagOfWords.intersect(mention2.bagOfWords).size
    addUnprefixedValueFeature(LLCMentionCoref.cosineBinaryBow, binaryCosine)
  }

  def localContextFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention): Unit = {

  }

  /**
   * Runs four generators in a fixed order, all of them adding to the same feature vector.
   */
  def generateLLCCorefFeatures(mention1: LLCArticleMention, mention2: LLCArticleMention) = {
    entityTypeFeatures(mention1,mention2)
    entityTypeContextFeatures(mention1,mention2)
    entityLinkingFeatures(mention1,mention2)
    localContextFeatures(mention1,mention2)
  }

  // Helper functions to add features for this class
  private def addUnprefixedFeature(category: String, value: String): Unit = {
    addFeature(LLCMentionCoref.featurePrefix, category, value)
  }
  private def addUnprefixedValueFeature(category: String, value: Double):Unit = {
    addValueFeature(LLCMentionCoref.featurePrefix, category, value)
  }

}

class LLCMentionCorefFeature(val mention1: LLCArticleMention, val mention2: LLCArticleMention, val domain: CategoricalVectorDomain[String])
  extends BinaryFeatureVectorVariable[String] with LLCMentionCoref with BinaryOnlyFeatures{
  /**
   * Builds the feature string as "prefix category value"; indicator features pass an empty value,
   * which leaves a trailing space.
   */
  def addFeature(prefix: String, category: String, value: String): Unit = this += prefix + " " + category + " " + value
  // Features are generated in the constructor, so they are present as soon as the instance is
  // created.
  generateLLCCorefFeatures(mention1,mention2)
}

object LLCMentionCorefTest {
  def main(args: Array[String]) {
    // Prints the normalized form of a sample string so normalizeName can be inspected by hand.
    println(LLCMentionCoref.normalizeName("Mar\nta my290. \t !&*^#    Sample"  ))
  }
}
