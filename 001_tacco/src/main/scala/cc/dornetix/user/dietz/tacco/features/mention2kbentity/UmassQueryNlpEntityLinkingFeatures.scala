/*
 * Produces coreference-based features that compare a query mention with one candidate Wikipedia
 * entity. The NLP coref chains containing a mention whose normalized text equals the query name
 * are kept, and the texts in those chains are then compared with the entity name. The companion
 * object holds feature names and helpers for normalizing, Dice scoring and chain lookup. The
 * trait, mixed into a FeatureGenerator, writes every score through addValueFeature or addFeature
 * under one shared prefix. The trait's entry point runs three Dice features and then the
 * opposite-name tests, and main wires the trait to a local map and prints the results for one
 * query.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import scala.collection.mutable

import cc.dornetix.user.dietz.tacco.data.{ELQuery, TacELQueryImpl, TacELQuery2, IdMap, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.GalagoCandidateGenerator
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.{FeatureSetup, FeatureGenerator}
import cc.dornetix.user.dietz.tacco.nlp.{NlpData, NlpReader}

object UmassQueryNlpEntityLinkingFeaturesLib {

  object UmassQueryNlpEntityLinkingFeatures {

    type CorefMention = NlpData.NlpXmlMention

    /**
     * Every feature the trait writes goes through its two private helpers, which always pass this
     * prefix.
     */
    val featurePrefix = "UmassQueryNlpEntityLinkingFeatures"
    val corefNormNameWordsDice = "corefNormNameWordsDice"
    val corefNormNameDice = "corefNormNameDice"
    val corefNameDice = "corefNameDice"
    val corefNerDice = "corefNerDice"
    val sameTopCorefNer = "sameTopCorefNer"

    val corefContainsOppositeNameBoth = "corefContainsOppositeNameBoth"
    val corefContainsOppositeNameSource = "corefContainsOppositeNameSource"
    val corefContainsOppositeNameTarget = "corefContainsOppositeNameTarget"

    def normalizeName(name: String): String = TextNormalizer.normalizeText(name)

    /**
     * Computes 2·|s1∩s2|/(|s1|+|s2|), a value between 0 and 1, and returns None only when both
     * sets are empty; for example {a,b} and {b,c} give 2·1/4 = 0.5.
     */
    def diceCoefficient[A](s1: Set[A], s2: Set[A]): Option[Double] = {
      def countInter(s1: Set[A], s2: Set[A]): Int = s1.count(s2.contains)
      val denom = s1.size + s2.size
      if (denom == 0) None
      else Some[Double](2.0 * countInter(s1, s2)/(denom))
    }

    /**
     * Returns the most frequent element, so Seq(a,b,a) gives a; on a tie, maxBy over the grouped
     * Map picks whichever tied key it meets first in the Map's iteration order.
     */
    def getTopEntry[A](seq: Seq[A]): Option[A] = {
      if (seq.isEmpty)
        None
      else
        Some(seq.groupBy(x => x).maxBy(tuple => tuple._2.length)._1)
    }

    /**
     * Returns every element sharing the highest count, so Seq(a,b,a,b,c) gives a and b; their
     * order follows the grouped Map's iteration order, because sortBy is stable.
     */
    def getTopEntries[A](seq: Seq[A]): Seq[A] = {
      if (seq.isEmpty)
        Seq.empty
      else {
        val sortedByLength = seq.groupBy(x => x).toSeq.map(entry => (entry._1, entry._2.length)).sortBy(x => -x._2)
        val topVal = sortedByLength.head._2
        sortedByLength.takeWhile(tuple => tuple._2 == topVal).map(_._1)
      }
    }

    /**
     * The mention must be a TacELQuery2 at runtime, or the cast throws ClassCastException; the
     * result is empty when no chain matches.
     */
    def getCorefChainForMention(mention: MentionWithContext, name: String, source: String): Seq[Seq[CorefMention]] = {
      val normName = normalizeName(name)
      val elQuery = mention.asInstanceOf[TacELQuery2]
      val corefChains = NlpReader.getNerSpans(elQuery)
      // A chain is kept whole as soon as one of its mentions normalizes to the same string as the
      // query name.
      corefChains.filter(chain => chain.exists(m => normalizeName(m.text).equals(normName)))
    }
  }

  trait UmassQueryNlpEntityLinkingFeatures extends FeatureGenerator {

    import UmassQueryNlpEntityLinkingFeatures._

    /**
     * Each normalized mention text and the entity name are split at single spaces and pooled into
     * word sets; word sets {a,b,c,d} and {a,b,c} give 2·3/7 ≈ 0.857.
     */
    def corefNormNameWordsDiceFeature(mchains: Seq[Seq[CorefMention]], entity: String): Unit = {
      val mtexts: Seq[Array[String]] = mchains.flatMap(_.map(m => normalizeName(m.text).split(" ")))
      val etexts = Seq[Array[String]](normalizeName(entity).split(" "))
      val dice = diceCoefficient(mtexts.flatten.toSet, etexts.flatten.toSet)
      if (dice.isDefined) {
        addUnprefixedValueFeature(corefNormNameWordsDice, dice.get)
      }
    }

    /**
     * Whole normalized strings are the set elements, so the entity side has one element: if the
     * entity name is among n distinct mention texts the value is 2/(n+1), for example 0.5 when n =
     * 3, and otherwise it is 0.
     */
    def corefNormNameDiceFeature(mchains: Seq[Seq[CorefMention]], entity: String): Unit = {
      val mtexts = mchains.flatMap(_.map(m => normalizeName(m.text)))
      val etexts = Seq[String](normalizeName(entity))
      val dice = diceCoefficient(mtexts.toSet, etexts.toSet)
      if (dice.isDefined) addUnprefixedValueFeature(corefNormNameDice, dice.get)
    }

    /**
     * Works on raw texts, so any difference in case or punctuation counts as a mismatch.
     */
    def corefNameDiceFeature(mchains: Seq[Seq[CorefMention]], entity: String): Unit = {
      val mtexts = mchains.flatMap(_.map(m => m.text))
      val etexts = Seq[String](entity)

      val dice = diceCoefficient(mtexts.toSet, etexts.toSet)
      if (dice.isDefined) addUnprefixedValueFeature(corefNameDice, dice.get)
    }


    /**
     * Runs three families of string tests over different views of the chain mentions: full texts,
     * noun tokens and PERSON noun words; each test goes through existsBothWaysConf.
     */
    def corefOppositeNameFeature(mchains: Seq[Seq[CorefMention]], mname: String, ename: String): Unit = {

      def bothWaysNN(seq: Seq[Seq[CorefMention]], mname: String, ename: String): Unit = {
        // A mention with no NN-tagged tokens yields an empty string that stays in the list and
        // still counts in the ratio's denominator.
        val mnouns = seq.flatMap(_.map(m => m.tokens.filter(_.pos.startsWith("NN")).mkString(" ")))
        val enouns = Seq[String](ename)
        def existsBothWaysNN(contained: (String, String) => Boolean, featureSuffix: String): Unit = existsBothWaysConf(mnouns, enouns, contained, featureSuffix, mname, ename)
        // acronym-NN: the name must be all uppercase, and the uppercase letters of the text must
        // equal it; the text "Department Conservation" reduces to "DC" and matches the name "DC".
        existsBothWaysNN((text, name) => {
          val allCaps = name.forall(_.isUpper)
          allCaps && text.length > 1 && name.length > 1 && text.filter(_.isUpper).equals(name)
        }, "acronym-NN")
        existsBothWaysNN((text, name) => text.equalsIgnoreCase(name), "equalsIgnoreCase-NN")
        existsBothWaysNN((text, name) => normalizeName(text).equals(normalizeName(name)), "normalizeName-equals-NN")
      }

      def bothWaysPers(seq: Seq[Seq[CorefMention]], mname: String, ename: String): Unit = {
        // Mentions without PERSON noun tokens give empty strings, which are dropped here so they
        // don't lower the ratios.
        val mpers = seq.flatMap(_.map(m => m.tokens.filter(tok => tok.ner == "PERSON" && tok.pos.startsWith("NN")).map(_.word).mkString(" "))).filter(!_.isEmpty)
        val epers = Seq[String](ename)
        def existsBothWaysPers(contained: (String, String) => Boolean, featureSuffix: String): Unit = existsBothWaysConf(mpers, epers, contained, featureSuffix, mname, ename)
        existsBothWaysPers((text, name) => {
          // Chunks are the space-separated pieces that start with a letter; "John Smith" and
          // "Smith" share the last chunk "Smith", so lastname holds.
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          !nchunks.isEmpty && !tchunks.isEmpty && nchunks.last.equals(tchunks.last)
        }, "lastname")
        existsBothWaysPers((text, name) => {
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          !nchunks.isEmpty && !tchunks.isEmpty && nchunks.head.equals(tchunks.head)
        }, "firstname")
        // The name's first chunk must equal the text's last chunk, and the text needs two or more
        // chunks; the text "John Smith" and the name "Smith John" match.
        existsBothWaysPers((text, name) => {
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          !nchunks.isEmpty && !tchunks.isEmpty && tchunks.length > 1 && nchunks.head.equals(tchunks.last)
        }, "lastname-first")
        // Both sides need two or more chunks, and the name's last chunk must equal the text's
        // first: the text "John Smith" and the name "Smith John" match.
        existsBothWaysPers((text, name) => {
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          nchunks.length > 1 && tchunks.length > 1 && !nchunks.isEmpty && !tchunks.isEmpty && nchunks.last.equals(tchunks.head)
        }, "firstname-last")
        // Only the initials of the inner chunks are compared, ignoring case; "George Herbert
        // Walker Bush" and "George H W Bush" both give "HW", even if their first and last chunks
        // differ.
        existsBothWaysPers((text, name) => {
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          !nchunks.isEmpty && !tchunks.isEmpty && nchunks.length > 2 && tchunks.length > 2 && nchunks.drop(1).dropRight(1).map(_.head).mkString.equalsIgnoreCase(tchunks.drop(1).dropRight(1).map(_.head).mkString)
        }, "middle-initials")
      }

      def bothWaysTexts(seq: Seq[Seq[CorefMention]], mname: String, ename: String): Unit = {
        val mtexts = seq.flatMap(_.map(m => m.text))
        val etexts = Seq[String](ename)
        def existsBothWays(contained: (String, String) => Boolean, featureSuffix: String): Unit = existsBothWaysConf(mtexts, etexts, contained, featureSuffix, mname, ename)
        existsBothWays((a, b) => a.equalsIgnoreCase(b), "equalsIgnoreCase")
        existsBothWays((a, b) => a.equals(b), "equals")
        existsBothWays((text, name) => normalizeName(text).equals(normalizeName(name)), "normalizeName-equals")
        existsBothWays((a, b) => a.contains(b), "contains")
        // Holds when both strings have more than one capital and the same sequence of capitals, as
        // "New York Times" and "NY Times" both give "NYT".
        existsBothWays((text, name) => {
          val tupper = text.filter(_.isUpper)
          val nupper = name.filter(_.isUpper)
          tupper.length > 1 && nupper.length > 1 && tupper.equals(nupper)
        }, "same-uppercase")
        existsBothWays((text, name) => {
          text.indexOf(name) != -1
        }, "substring")
        // The text's capitals must strictly contain the all-caps name: "United Nations Security
        // Council" reduces to "UNSC" and contains "SC", while an exact "UNSC" is left to the
        // acronym test below.
        existsBothWays((text, name) => {
          // contains-acronym
          name.forall(_.isUpper) &&
          {
            val reduced = text.filter(_.isUpper)
            reduced.length > 1 && name.length > 1 && !reduced.equals(name) && reduced.contains(name)
          }
        }, "contains-acronym")
        existsBothWays((text, name) => {
          // acronym
          name.forall(_.isUpper) &&
            { val reduced = text.filter(_.isUpper)
              reduced.length > 1 && name.length > 1 && reduced.equals(name) }
        }, "acronym")

      }

      // ratio of mention texts matching the entity name, and of entity texts matching the mention name
      def existsBothWaysConf(mtexts: Seq[String], etexts: Seq[String], contained: (String, String) => Boolean, featureSuffix: String, mname: String, ename: String): Unit = {
        // The target ratio is the share of mention texts that satisfy the test against the entity
        // name, so 2 of 4 gives 0.5. The entity side is always the single entity name, so the
        // source ratio is 0 or 1.
        val targetCount = mtexts.count(t => contained(t, ename))
        val sourceCount = etexts.count(t => contained(t, mname))
        // These guards avoid dividing by zero; with no matching chain only the source features are
        // written.
        if (mtexts.length > 0)
          addUnprefixedValueFeature(corefContainsOppositeNameTarget + "-" + featureSuffix, 1.0 * targetCount / mtexts.length)
        if (etexts.length > 0)
          addUnprefixedValueFeature(corefContainsOppositeNameSource + "-" + featureSuffix, 1.0 * sourceCount / etexts.length)
        // The Both feature is categorical, written as corefContainsOppositeNameBoth with the
        // test's suffix as its value.
        if (targetCount > 0 && sourceCount > 0)
          addUnprefixedFeature(corefContainsOppositeNameBoth, featureSuffix)
      }

      // All three families write under distinct suffixes, so they add separate features rather
      // than overwrite one another.
      bothWaysTexts(mchains, mname, ename)
      bothWaysNN(mchains, mname, ename)
      bothWaysPers(mchains, mname, ename)
    }

    def corefSetFeatures(mention: ELQuery with MentionWithContext, entity: WikipediaEntity): Unit = {
      // mchains may be empty, in which case the Dice features score against an empty mention side.
      val mchains = getCorefChainForMention(mention, mention.name, mention.source)

      // calculates a dice coefficient on the names of the target entity and the names in the coref chain of the query
      corefNameDiceFeature(mchains, entity.name)

      // same as above, but on normalized names
      corefNormNameDiceFeature(mchains, entity.name)

      // same as above, but representation is bag-of-words, i.e., names are split at " " and a bow dice is calculated
      corefNormNameWordsDiceFeature(mchains, entity.name)

      // text-based coref features: check if there exists a mention/a name in coref chain that contains the entity name/target that contains the mention name/both
      corefOppositeNameFeature(mchains, mention.name, entity.name)
    }

    /**
     * Only delegates to corefSetFeatures.
     */
    def generateUMassQueryNlpEntityLinkingFeatures(mention: ELQuery with MentionWithContext, entity: WikipediaEntity, otherCands: Seq[WikipediaEntity]): Unit = {
      corefSetFeatures(mention, entity)
    }

    /**
     * A categorical feature carries its value as a string, while the value variant carries a
     * Double.
     */
    private def addUnprefixedFeature(category: String, value: String): Unit = addFeature(featurePrefix, category, value)
    private def addUnprefixedValueFeature(category: String, value: Double): Unit = addValueFeature(featurePrefix, category, value)

  }

  /**
   * Collects features into a map keyed "prefix . category" for value features, and "prefix .
   * category=value" set to 1.0 for categorical ones, then prints them in sorted key order.
   */
  def main(args: Array[String]) {
    val featureMap = mutable.Map[String, Double]()
    val prefixSeparator = " . "

    def addFeatureCall(prefix: String, category: String, value: String): Unit =
      featureMap += (prefix + prefixSeparator + category + "=" + value) -> 1.0
    def addFeatureValueCall(prefix: String, category: String, value: Double): Unit =
      featureMap += (prefix + prefixSeparator + category) -> value

    val candidateGenerator = new GalagoCandidateGenerator
    // The lookup gives an Option, and the .get below throws NoSuchElementException if it is None.
    val entity = candidateGenerator.getDocumentAsEntity(IdMap.tacId2WikiTitleMap("E0189824"))

    val mention = new TacELQueryImpl(
      "AFP_ENG_20070318.0521.LDC2009T13",
      "ORG",
      "EL1251",
      "Department of Conservation",
      "E0189824",
      false,
      None
    )

    // The callbacks passed to FeatureSetup receive every feature the trait emits, so featureMap
    // fills as the generator runs.
    val umassCorefFeatures = new FeatureSetup(addFeatureCall, addFeatureValueCall) with UmassQueryNlpEntityLinkingFeatures
    umassCorefFeatures.generateUMassQueryNlpEntityLinkingFeatures(mention, entity.get, Seq.empty)
    // Keys are sorted with plain string comparison before printing.
    featureMap.keySet.toList.sortWith((s1, s2) => s1 < s2).map(p => println(p + "=" + featureMap.get(p).get))
  }

  /**
   * Prints one line, "prefix.category = value", to standard output and does not write to main's
   * featureMap.
   */
  def addFeature(prefix: String, category: String, value: String) = (println(prefix +"." + category + " = " + value))

}
