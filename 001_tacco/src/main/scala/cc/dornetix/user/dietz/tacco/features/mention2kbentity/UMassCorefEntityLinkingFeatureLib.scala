package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.GalagoCandidateGenerator
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.{FeatureGenerator, FeatureSetup}
import cc.dornetix.user.dietz.tacco.features.util.WikiXmlTextExtractor
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlMention
import cc.dornetix.user.dietz.tacco.nlp.{NlpReader, PoorMansNlpExtractor}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable

object UMassCorefEntityLinkingFeatureLib {

  object UMassCorefEntityLinkingFeatures {
    type CorefMention = NlpXmlMention

    val featurePrefix = "UMassCorefEntityLinkingFeatures"

    val corefNormNameWordsDice = "corefNormNameWordsDice"
    val corefNormNameDice = "corefNormNameDice"
    val corefNameDice = "corefNameDice"
    val corefNerDice = "corefNerDice"
    val sameTopCorefNer = "sameTopCorefNer"
    val corefContainsOppositeNameBoth = "corefContainsOppositeNameBoth"
    val corefContainsOppositeNameSource = "corefContainsOppositeNameSource"
    val corefContainsOppositeNameTarget = "corefContainsOppositeNameTarget"

    def normalizeName(name: String) = TextNormalizer.normalizeText(name)

    /**
     * Dice is 2|A∩B| / (|A|+|B|), always in [0,1]. For example, {a,b,c} vs {b,c,d} gives 2*2/6 ≈
     * 0.667. When both sets are empty the result is None, so callers add no feature instead of
     * dividing by zero.
     */
    def diceCoefficient[A](s1: Set[A], s2: Set[A]): Option[Double] = {
      def countInter = s1.count(o => s2.contains(o))
      val denom = s1.size + s2.size
      if (denom == 0) None
      else Some(2.0 * countInter / denom)
    }

    /**
     * Ties are broken by whichever tied value maxBy meets first in the groupBy map, and that map
     * has no defined order.
     */
    def getTopEntry[A](seq: Seq[A]): Option[A] =
      if (seq.isEmpty) None
      else Some(seq.groupBy(x=>x).maxBy(entry=>entry._2.length)._1)

    /**
     * Sorts each element in descending order of occurrence frequency and returns a new sequence of all elements
     * with maximum number of occurrences.
     * @param seq sequence of elements
     * @return a new seq with the most frequently occurring elements (multiple if tie)
     */
    def getTopEntries[A](seq: Seq[A]): Seq[A] = {
      if (seq.isEmpty) Seq()
      else {
        // For example, Seq(PER, PER, ORG, ORG, LOC) counts to (PER,2),(ORG,2),(LOC,1), so both PER
        // and ORG are returned. The order among tied entries follows map iteration.
        val sortedByLength = seq.groupBy(x => x).toSeq.map(entry=>(entry._1,entry._2.length)).sortBy(entry => -entry._2)
        val topVal = sortedByLength.head._2
        sortedByLength.takeWhile(tuple=>tuple._2 == topVal).map(tuple=>tuple._1)
      }
    }

    def getCorefChainForMention(query: TacELQuery2): Seq[Seq[NlpXmlMention]] = {
      // Precondition: the query must also be a MentionWithContext, or this cast throws
      // ClassCastException.
      val normName = normalizeName(query.asInstanceOf[MentionWithContext].name)
      val corefChains = NlpReader.getNerSpans(query)
      // Only chains with at least one mention whose normalized text equals the normalized query
      // name are kept. If none match, the result is empty and every set-based feature downstream
      // sees an empty side.
      corefChains.filter(chain => chain.exists(mention => normalizeName(mention.text).equals(normName)))
    }
  }

  trait UMassCorefEntityLinkingFeatures extends FeatureGenerator {

    import UMassCorefEntityLinkingFeatures._

    /**
     * Features that count how often the entity's name occurs
     * in the mention's string (and vice versa)
     */
    def nameInText(mchains: Seq[Seq[CorefMention]], echains: Seq[Seq[CorefMention]], mfulltext: String, efulltext: String) {
      // collect all unique occurrences of names
      // normalize these strings
      val mtexts = mchains.flatMap(_.map(m=>normalizeName(m.text))).distinct
      val etexts = echains.flatMap(_.map(m=>normalizeName(m.text))).distinct

      // normalize the fulltexts
      val normMFulltext = TextNormalizer.normalizeText(mfulltext)
      val normEFulltext = TextNormalizer.normalizeText(efulltext)

      // check if name occurs in text
      if (etexts.exists(name => normMFulltext.contains(name))) addUnprefixedFeature("eNameInMText","yes")
      if (mtexts.exists(name => normEFulltext.contains(name))) addUnprefixedFeature("mNameInEText","yes")

      // count how often the entity name occurs in the mention's text and vice versa (the limit -1
      // keeps the trailing empty part, so a name at the end of the text counts too)
      val eNameInMTextCount = etexts.map(name => normMFulltext.split(name, -1).length-1).sum
      val mNameInETextCount = mtexts.map(name => normEFulltext.split(name, -1).length-1).sum

      addUnprefixedValueFeature("eNameInMTextCount",eNameInMTextCount)
      addUnprefixedValueFeature("mNameInETextCount",mNameInETextCount)
    }

    /**
     * Computes the dice coefficient for the tokens inside the names
     */
    def corefNormNameWordsDiceFeature(mchains: Seq[Seq[CorefMention]], echains: Seq[Seq[CorefMention]]) {
      // collect all occurrences of names
      // normalize these strings
      // split them into their tokens
      val mtexts = mchains.flatMap(_.map(m => normalizeName(m.text).split(" ")))
      val etexts = echains.flatMap(_.map(m => normalizeName(m.text).split(" ")))

      // get dice score based on the words inside the names
      val dice = diceCoefficient(mtexts.flatten.toSet, etexts.flatten.toSet)
      if (dice.isDefined) addUnprefixedValueFeature(corefNormNameWordsDice,dice.get)
    }
    /**
     * computes the dice coefficient on all normalized names
     */
    def corefNormNameDiceFeature(mchains: Seq[Seq[CorefMention]], echains: Seq[Seq[CorefMention]]) {
      // collect all occurrences of names
      // normalize these strings
      val mtexts = mchains.flatMap(_.map(m => normalizeName(m.text)))
      val etexts = echains.flatMap(_.map(m => normalizeName(m.text)))

      // get dice score based on the normalized names
      val dice = diceCoefficient(mtexts.toSet, etexts.toSet)
      if (dice.isDefined) addUnprefixedValueFeature(corefNormNameDice, dice.get)
    }
    /**
     * computes the dice coefficient on all names
     */
    def corefNameDiceFeature(mchains: Seq[Seq[CorefMention]], echains: Seq[Seq[CorefMention]]) {
      // collect all occurrences of names
      val mtexts = mchains.flatMap(_.map(_.text))
      val etexts = echains.flatMap(_.map(_.text))

      // get dice score based on the names
      val dice = diceCoefficient(mtexts.toSet, etexts.toSet)
      if (dice.isDefined) addUnprefixedValueFeature(corefNameDice,dice.get)
    }
    /**
     * computes the dice coefficient on the NER-tag occurrences
     */
    def corefNerDiceFeature(mchains: Seq[Seq[CorefMention]], echains: Seq[Seq[CorefMention]]) {
      val mnerseq = mchains.flatMap(_.flatMap(m=>m.tokens.map(_.ner)))
      val enerseq = echains.flatMap(_.flatMap(m=>m.tokens.map(_.ner)))
      // get dice score based on them NER-tag occurrences
      val dice = diceCoefficient(mnerseq.toSet,enerseq.toSet)
      if (dice.isDefined) addUnprefixedValueFeature(corefNerDice, dice.get)
    }

    /**
     * Computes if that the sets of most frequent NER-tag share at least one element
     */
    def corefTopNerFeature(mchains: Seq[Seq[CorefMention]], echains: Seq[Seq[CorefMention]]) {
      val mnerseq = mchains.flatMap(_.flatMap(m=>m.tokens.map(_.ner)))
      val enerseq = echains.flatMap(_.flatMap(m=>m.tokens.map(_.ner)))
      if (mnerseq.nonEmpty && enerseq.nonEmpty) {
        // The nonEmpty check above runs before "O" is removed. If every tag is "O", the top set is
        // empty, nothing intersects and no feature is added.
        val mTopNer = getTopEntries(mnerseq.filter(ner=>ner != "O")).toSet //sometimes the most frequent NER label is O. Filter these out before
        val eTopNer = getTopEntries(enerseq.filter(ner=>ner != "O")).toSet
        val interTopNer = mTopNer.intersect(eTopNer)
        // The empty-valued feature flags any shared top tag. The loop below adds one extra feature
        // per shared tag.
        if (interTopNer.nonEmpty) addUnprefixedFeature(sameTopCorefNer,"")
        interTopNer.foreach(ner=>addUnprefixedFeature(sameTopCorefNer,ner))
      }
    }

    /**
     *  Features that check if coreferent mentions contain different names
     *  This indicates that we should not link to that entity
     *  e.g. "Double Hills (Montana)", "Double Hills (Alberta)"
     *
     * We check in which way the mention contains the entity's name
     * and if the entity contains the mention's name.
     * We do this in both directions (some features might only work in one direction).
     * We also check if a mention that refers to the entity (coref) also contains a different name.
     * All these features are indicators that we should NOT link to this entity
     *
     * @param mchains nlp xml mention chains
     * @param echains entity mention chains
     */
    def corefOppositeNameFeature(mchains: Seq[Seq[CorefMention]], echains: Seq[Seq[CorefMention]], mname: String, ename: String) = {
      // for both directions: count how often the name is contained in mention and...
      def existsBothWaysConf(mtexts: Seq[String], etexts: Seq[String],
                             contained: (String,String)=>Boolean,
                             featureSuffix: String) {
        // ...and count how often the entity name is contained in the mentions
        val targetCount = mtexts.count(contained(_, ename))
        val sourceCount = etexts.count(contained(_, mname))

        // Features that indicate that we should NOT link to this entity
        if (mtexts.length > 0) addUnprefixedValueFeature(corefContainsOppositeNameTarget+"-"+featureSuffix, 1.0 * targetCount / mtexts.length)
        if (etexts.length > 0) addUnprefixedValueFeature(corefContainsOppositeNameSource+"-"+featureSuffix, 1.0 * sourceCount / etexts.length)
        // Fires only when both directions match at least once; the suffix is used as the feature
        // value.
        if (targetCount > 0 && sourceCount > 0) addUnprefixedFeature(corefContainsOppositeNameBoth,featureSuffix) //both contain the corresponding name
      }

      def bothWaysTexts() = {
        val mtexts = mchains.flatMap(_.map(m => m.text))
        val etexts = echains.flatMap(_.map(m => m.text))


        // for both directions: count how often the name is contained in mention and...
        def existsBothWays(contained: (String,String)=>Boolean,
                                    featureSuffix: String) =
          existsBothWaysConf(mtexts, etexts, contained, featureSuffix)

        existsBothWays(_.equalsIgnoreCase(_), "equalsIgnoreCase")
        existsBothWays(_.equals(_), "equals")
        existsBothWays((a, b) => normalizeName(a).equals(normalizeName(b)),"normalizeName-equals")
        existsBothWays(_.contains(_),"contains")
        existsBothWays({ (text, name) =>
          val tupper = text.filter(_.isUpper)
          val nupper = name.filter(_.isUpper)
          // Both sides need at least two capitals, so single-capital names like "Paris" and "Pete"
          // do not match on "P" alone.
          if (tupper.length > 1 && nupper.length > 1) tupper.equals(nupper)
          else false
        },"same-uppercase")
        existsBothWays(_.indexOf(_) != -1, "substring")
        existsBothWays( {(text, name) =>
          // check if all letters are upper-case => likely that name is an acronym
          val allCaps = name.forall(_.isUpper)
          if (allCaps) {
            val reduced = text.filter(_.isUpper)
            if (reduced.length > 1 && name.length > 1)
              // An exact match is excluded and left to the "acronym" check. For example, "Michael
              // J. Fox" reduces to "MJF", which contains "MJ".
              !reduced.equals(name) && reduced.contains(name) //reduced text contains the name - e.g. Michael Jordan => MJ
            else false
          } else false
        }, "contains-acronym")
        existsBothWays( {(text, name) =>
          // check if all letters are upper-case => likely that name is an acronym
          val allCaps = name.forall(_.isUpper)
          if (allCaps) {
            if (text.length > 1 && name.length > 1)
              // For example, "Michael Jordan" filtered to capitals is "MJ", which equals the name
              // "MJ".
              text.filter(_.isUpper).equals(name)
            else false
          } else false
        }, "acronym")
      }

      def bothWaysNN(): Unit = {
        val mnouns = mchains.flatMap(_.map(m => m.tokens.filter(token => token.pos.startsWith("NN")).mkString(" ")))
        val enouns = echains.flatMap(_.map(m => m.tokens.filter(token => token.pos.startsWith("NN")).mkString(" ")))

        def existsBothWaysNN(contained: (String,String)=>Boolean,
                             featureSuffix: String) =
          existsBothWaysConf(mnouns, enouns, contained, featureSuffix)

        existsBothWaysNN({(text, name) =>
          // check if all letters are upper-case => likely that name is an acronym
          val allCaps = name.forall(_.isUpper)
          if (allCaps) {
            if (text.length > 1 && name.length > 1)
              text.filter(_.isUpper).equals(name)
            else false
          } else false
        }, "acronym-NN")
        existsBothWaysNN(_.equalsIgnoreCase(_),"equalsIgnoreCase-NN")
        existsBothWaysNN((a, b) => normalizeName(a).equals(normalizeName(b)),"normalizeName-equals-NN")
      }

      def bothWaysPers(): Unit = {
        // Empty strings are dropped so mentions without person-noun tokens do not count in the
        // ratio denominators.
        val mpers = mchains.flatMap(_.map(m => m.tokens.filter(tok => tok.ner == "PERSON" && tok.pos.startsWith("NN")).map(_.word).mkString(" "))).filter(!_.isEmpty)
        val epers = echains.flatMap(_.map(m => m.tokens.filter(tok => tok.ner == "PERSON" && tok.pos.startsWith("NN")).map(_.word).mkString(" "))).filter(!_.isEmpty)

        def existsBothWaysPers(contained: (String,String)=>Boolean,
                               featureSuffix: String) =
          existsBothWaysConf(mpers, epers, contained, featureSuffix)

        existsBothWaysPers({ (text, name) =>
          // check if the last name is equal
          // but also check for cases where first name is missing etc.
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          if (nchunks.isEmpty || tchunks.isEmpty) false // no chunks of text
          else {
            nchunks.last.equals(tchunks.last)
          }
        },"lastname")
        existsBothWaysPers( { (text, name) =>
          // check if the first name is equal
          // check for cases where last name is missing etc.
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          if (nchunks.isEmpty || tchunks.isEmpty) false // no chunks of text
          else {
            nchunks.head.equals(tchunks.head)
          }
        },"firstname")
        existsBothWaysPers({ (text, name) =>
          // check if the text is First Last while name is Last First
          // this handles cases which are wrongly processed by coref
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          if (nchunks.isEmpty || tchunks.isEmpty) false // no chunks of text
          else {
            // The text needs at least two chunks so a single word is not compared with itself as
            // both first and last name. For example, name "Jordan Michael" vs text "Michael
            // Jordan" matches "Jordan".
            if (tchunks.length > 1)  nchunks.head.equals(tchunks.last)
            else false
          }
        },"lastname-first")
        existsBothWaysPers({ (text, name) =>
          // check if the text is Last First while name is First Last
          // handle cases where coref breaks
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          // Both sides need at least two chunks, so a lone word never counts as a swapped
          // first/last order.
          if (nchunks.length <= 1 || tchunks.length <= 1) false
          else {
            if (nchunks.isEmpty || tchunks.isEmpty) false // no chunks of text
            else { //last first
              nchunks.last.equals(tchunks.head)
            }
          }
        },"firstname-last")
        existsBothWaysPers({ (text, name) =>
          // check if the middle initials matches
          // ignoring title and last name
          val nchunks = name.split(" ").filter(_.head.isLetter)
          val tchunks = text.split(" ").filter(_.head.isLetter)
          if (nchunks.isEmpty || tchunks.isEmpty) false // no chunks of text
          else {
            // A middle part exists only with three or more chunks. For example, "John F. Kennedy"
            // vs "John Fitzgerald Kennedy" compares "F" with "F" and matches.
            if (nchunks.length <= 2 || tchunks.length <= 2) false //no middle name
            else { //get first letter of middle names
              val nmid = nchunks.drop(1).dropRight(1).map(_.head)
              val tmid = tchunks.drop(1).dropRight(1).map(_.head)
              nmid.mkString.equalsIgnoreCase(tmid.mkString)
            }
          }
        },"middle-initials")
      }

      // The three groups are independent; this order only fixes the order in which features are
      // emitted.
      bothWaysTexts()
      bothWaysNN()
      bothWaysPers()
    }

    def corefSetFeatures(mention: ELQuery with MentionWithContext, entity: WikipediaEntity) = {
      val searcher = KnowledgeBaseSearcher.getSearcher
      // The entity document is fetched from the knowledge base on every call, so each candidate
      // costs one lookup.
      val document = searcher.getDocument(entity.title, ConfInfo.fetchGalagoParsedDocument).document
      val entityFulltext = WikiXmlTextExtractor.extractText(document)
      // Precondition: the mention must also be a TacELQuery2, or these casts throw
      // ClassCastException.
      val mentionFulltext = mention.asInstanceOf[TacELQuery2].fullText
      val mchains = getCorefChainForMention(mention.asInstanceOf[TacELQuery2])
      // Mention chains come from NlpReader, while entity chains come from the poor man's span
      // detector over the Wikipedia text. Both are filtered the same way by normalized name.
      val echains = corefChainForWikipediaEntity(entity, entityFulltext)

      nameInText(mchains, echains, mentionFulltext, entityFulltext)
      corefNameDiceFeature(mchains, echains)
      corefNormNameDiceFeature(mchains, echains)
      corefNormNameWordsDiceFeature(mchains, echains)
      corefNerDiceFeature(mchains, echains)
      corefTopNerFeature(mchains, echains)
      corefOppositeNameFeature(mchains,echains, mention.name, entity.name)
    }

    def corefChainForWikipediaEntity(entity: WikipediaEntity, fullText: String) = {
      val normName = normalizeName(entity.name)
      val corefChains = PoorMansNlpExtractor.poorMansNerSpanDetector(fullText)
      // Same name filter as for mentions. An entity whose name never appears in its own text
      // yields no chains.
      corefChains.filter(chain => chain.exists(mention => normalizeName(mention.text).equals(normName)))
    }

    def generateUMassCorefEntityLinkingFeatures(mention: ELQuery with MentionWithContext,
                                               entity: WikipediaEntity,
                                               otherCands: Seq[WikipediaEntity]) = {
      corefSetFeatures(mention, entity)
    }

    /**
     * Every feature is filed under featurePrefix, so category names only need to be unique within
     * this generator.
     */
    private def addUnprefixedFeature(category: String, value: String) = {
      this.addFeature(featurePrefix, category, value)
    }

    private def addUnprefixedValueFeature(category: String, value: Double) = {
      this.addValueFeature(featurePrefix, category, value)
    }
  }

  def main(args: Array[String]) {
    // Categorical features are stored as "prefix . category=value" -> 1.0, and value features as
    // "prefix . category" -> value.
    val featureMap = mutable.Map[String, Double]()
    val prefixSeparator = " . "
    def addFeatureCall(prefix: String, category: String, value: String) {
      featureMap += (prefix + prefixSeparator + category + "=" + value) -> 1.0
    }
    def addFeatureValueCall(prefix: String, category: String, value: Double) {
      featureMap += (prefix + prefixSeparator + category) -> value
    }

    val candidateGenerator = new GalagoCandidateGenerator()
    val entity = candidateGenerator.getDocumentAsEntity("American_Broadcasting_Company")
    val mention = new TacELQueryImpl("eng-NG-31-101177-10944212", "ORG", "EL_00012", "ABC", "NIL")

    val umassCorefFeatures = new FeatureSetup(addFeatureCall, addFeatureValueCall) with UMassCorefEntityLinkingFeatures
    umassCorefFeatures.generateUMassCorefEntityLinkingFeatures(mention, entity.get, Seq())

    // Keys are sorted so the printed output is stable between runs.
    featureMap.keySet.toList.sortWith(_ < _).map(p => println(p + "=" + featureMap.get(p).get))
  }

  def addFeature(prefix: String, category: String, value: String) = {
    println(prefix + "." + category + " = " + value)
  }
}
