/*
 * Computes entity-linking features for one mention paired with one candidate knowledge-base
 * entity, without NLP annotation, and reports them through the add-feature callbacks of a
 * FeatureGenerator. generateUMassEntityLinkingFeatures drives the work: it compares normalized
 * names, fetches the candidate's parsed Galago document once through the shared searcher, and
 * hands that document to the context, field-match, exact-match and popularity steps before scoring
 * alt names and the retrieval score. The exact-match step returns per-field counts that the
 * popularity step reuses, so it must run first. main wires the trait to an in-memory map and
 * prints the features for one sample pair.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import org.lemurproject.galago.core.parse.Document
import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.features.util._
import scala.collection.mutable
import scala.collection.JavaConversions._
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer._
import cc.dornetix.user.dietz.tacco.features.{FeatureSetup, FeatureGenerator}
import cc.dornetix.user.dietz.tacco.features.util.LanguageModelFeatures
import cc.dornetix.user.dietz.tacco.features.util.SetMeasures
import cc.dornetix.user.dietz.tacco.entitylinking.cand.NaiveQueryContextBuilder
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{GalagoCandidateGenerator, MentionEntityPairs}

object UMassNoNLPEntityLinkingFeatureLib {

  /**
   * Feature category names; the string values, not the identifiers, become the emitted keys, and
   * several differ from their identifiers (kldivergenceFeature is "klfFeature", fieldMatchCount is
   * "totalSourcesMatching"), so editing a value renames the feature in any stored output.
   */
  object UMassNoNLPEntityLinkingFeatureLib {
    val featurePrefix = "UMassNoNLPEntityLinkingFeatures"

    val surfaceMatch = "surfaceMatch"
    val substringMatch1 = "substringMatch1"
    val substringMatch2 = "substringMatch2"
    val wordMatch = "wordMatch"
    val wordMiss = "wordMiss"
    val tokenDice = "tokenDice"
    val tokenJaccard = "tokenJaccard"
    val editDistance = "editDistance"

    val exactMatchCount = "exactMatchCount"
    val exactMatchBool = "exactMatchBool"
    val exactMatchProb = "exactMatchProb"

    val fieldMatchCount = "totalSourcesMatching"

    val altNameEquals = "altNameEquals"
    val altNameContains = "altNameContains"
    val altNameAvgDice = "altNameAvgDice"
    val altNameMaxDice = "altNameMaxDice"
    val altNameAvgJaccard = "altNameAvgJaccard"
    val altNameMaxJaccard = "altNameMaxJaccard"
    val altNameAvgEditDistance = "altNameAvgEditDistance"
    val altNameMinEditDistance = "altnameMinEditDistance"

    val cosineFeature = "cosineFeature"
    val kldivergenceFeature = "klfFeature"
    val jsdivergenceFeature = "jsdivergenceFeature"
    val jaccardFeature = "jaccardFeature"

    val fieldProbability = "fieldProbability"
    val fieldLikelihood = "fieldLikelihood"
    val fieldFrequency = "fieldFrequency"

    val inlinkCount = "inlinks"
    val stanfordWebInlinkCount = "stanfExternalinlinks"
    val linkProb = "linkProb"
    val externalLinkProb = "externalLinkProb"

    val galagoScore1 = "galagoscore1"
    val galagoScoreNorm = "galagoscoreNorm"

    def normalizeName(name: String) = normalizeText(name)
  }

  /**
   * Built when the outer object is first initialized and shared by every generator that mixes in
   * the trait below; it serves both document fetches and the corpus-wide anchor counts.
   */
  val searcher = KnowledgeBaseSearcher.getSearcher()

  /**
   * Needs addFeature and addValueFeature from FeatureGenerator; main supplies them by mixing this
   * trait into a FeatureSetup built from two callbacks.
   */
  trait UMassNoNLPLinkingFeatures extends FeatureGenerator {

    /**
     * Binary feature: the category alone marks presence, and every feature here goes under the one
     * shared featurePrefix.
     */
    private def addUnprefixedFeature(category: String, value: String): Unit = {
      addFeature(UMassNoNLPEntityLinkingFeatureLib.featurePrefix, category, value)
    }

    private def addUnprefixedValueFeature(category: String, value: Double): Unit = {
      addValueFeature(UMassNoNLPEntityLinkingFeatureLib.featurePrefix, category, value)
    }

    import UMassNoNLPEntityLinkingFeatureLib._
    
    /**
     * The suffix " norm" or " raw" keeps both variants apart in one feature set. For mention "bill
     * clinton" and entity "bill clinton jr", only substringMatch1 fires, since the entity starts
     * with the mention but neither equals nor ends with it.
     */
    def surfaceFeatures(mention: String, entity: String, normalized: Boolean): Unit = {
      val ext = if (normalized) " norm" else " raw"
      // An empty mention would trivially prefix and suffix every entity, so the three presence
      // features need a non-empty mention.
      if(mention.length >0 && mention == entity)
        addUnprefixedFeature(surfaceMatch + ext, "")
      if(mention.length >0 && entity.startsWith(mention))
        addUnprefixedFeature(substringMatch1 + ext, "")
      if(mention.length >0 && entity.endsWith(mention))
        addUnprefixedFeature(substringMatch2 + ext, "")

      // Splitting on single spaces turns an empty string into the set {""} rather than an empty
      // set.
      val mSet = mention.split(" ").toSet
      val eSet = entity.split(" ").toSet
      val measure = new SetMeasures[String](mSet, eSet)

      addUnprefixedValueFeature(wordMatch + ext, 1.0 * measure.intersect)
      addUnprefixedValueFeature(wordMiss + ext, 1.0 * measure.missNum)
      addUnprefixedValueFeature(tokenDice + ext, measure.dice)
      addUnprefixedValueFeature(tokenJaccard + ext, measure.jaccard)

      val dist = cc.factorie.app.strings.editDistance(mention, entity)
      addUnprefixedValueFeature(editDistance + ext, 1.0 * dist)
    }

    /**
     * Counts, per exact field, how many tag spans of the entity document equal the normalized
     * mention name, and emits a count and a 0/1 flag for each of the five fields plus how many
     * distinct fields matched (0 to 5). The returned map feeds popularityFeatures.
     */
    def exactFieldMatchFeatures(matchType: String, mention: ELQuery with MentionEntityPairs.MentionWithContext, entity: WikipediaEntity, galagoEnitityDoc: Document): mutable.HashMap[String, Int] = {
      val fields = galagoEnitityDoc.tags
      val terms = galagoEnitityDoc.terms

      val fieldsToCount = Set("stanf_anchor-exact", "anchor-exact", "title-exact", "redirect-exact", "fbname-exact")
      var fieldExactMatchCount: Int = 0

      val fieldMatchMap = new mutable.HashMap[String, Int]()
      val normalizedQuery = normalizeText(mention.name)

      for (f <- fields) {
        if (fieldsToCount.contains(f.name)) {
          // Tag spans are half-open token ranges; the tokens are joined with no separator before
          // normalization, so the comparison is against that joined form.
          val fieldValue = terms.subList(f.begin, f.end).mkString("")
          // An empty normalized name is never counted, so an empty mention yields all-zero counts.
          if (normalizedQuery.length > 0 && normalizeText(fieldValue) == normalizedQuery) {
            val curValue = fieldMatchMap.getOrElse(f.name, 0)
            fieldMatchMap += Tuple2(f.name, curValue + 1)
          }
        }
      }

      // Loops over the fixed field set rather than the map, so all five fields get features even
      // when zero.
      for (field <- fieldsToCount) {
        val count = fieldMatchMap.getOrElse(field, 0)
        addUnprefixedValueFeature(exactMatchCount + "_" + field, count)
        if (count > 0) {
          addUnprefixedValueFeature(exactMatchBool + "_" + field, 1.0)
        }else{
          addUnprefixedValueFeature(exactMatchBool + "_" + field, 0.0)
        }
      }
      addUnprefixedValueFeature(fieldMatchCount, fieldMatchMap.keySet.size)

      fieldMatchMap
    }

    /**
     * Returns, for each listed field present in the document, the log-likelihood of the query
     * tokens under a language model of that field's tokens and the probability of the whole
     * normalized query as a single term. Fields with no tag produce no entry.
     */
    def fieldMatchFeatures(mention: String, entity: WikipediaEntity, galagoEnitityDoc: Document): mutable.HashMap[String, (Double, Double)] = {
      val galagoEntity = entity.asInstanceOf[GalagoWikipediaEntity[ELQuery]]

      val fieldsToCount = Set("stanf_anchor", "anchor", "title", "redirect", "fbname")
      val normalizedQuery = normalizeText(mention)

      val terms = galagoEnitityDoc.terms
      val fields = galagoEnitityDoc.tags

      val tokenMap = new mutable.HashMap[String, mutable.ListBuffer[String]]()
      for (f <- fields) {
        if (fieldsToCount.contains(f.name)) {
          val fieldTokens = terms.subList(f.begin, f.end)
          // Several tags with the same name are pooled into one token list, so one model is built
          // per field.
          tokenMap.getOrElseUpdate(f.name, new mutable.ListBuffer[String]()) ++= fieldTokens
        }
      }

      val queryTokens = normalizedQuery.split(" ")
      val fieldProbMap = new mutable.HashMap[String, (Double, Double)]()
      tokenMap.keySet.foreach(field => {
        val tokens = tokenMap.get(field).get.toSeq

        val fieldLm = new edu.umass.ciir.models.LanguageModel(4)
        fieldLm.addDocument(tokens, true)
        fieldLm.calculateProbabilities()

        var fieldProb = 0.0
        for (q <- queryTokens) {
          val te = fieldLm.getTermEntry(q)
          // Missing or out-of-range terms fall back to 1e-7 so the log stays finite; a two-token
          // query with one missing token and one at 0.01 scores log(1e-7)+log(0.01) ≈ -16.12-4.61
          // = -20.72.
          var prob = 0.0000001
          if (te != null) {
            prob = te.getProbability()
            if (prob < 0.0 || prob > 1.0) {
              println("bad probability!")
              prob = 0.0000001
            }
          }
          fieldProb += Math.log(prob)
        }

        // The whole query is looked up as one term, so a multi-word query only gets a non-zero
        // value if that exact string is a term entry; otherwise it stays 0.0.
        val qte = fieldLm.getTermEntry(normalizedQuery)
        var queryProb = 0.0
        if (qte != null) {
          queryProb = qte.getProbability()
          if (queryProb < 0.0 || queryProb > 1.0) {
            println("bad probability!")
            queryProb = 0.0
          }
        }

        fieldProbMap.put(field, (fieldProb, queryProb))
      })
      fieldProbMap
    }

    def queryFieldMatchFeatures(matchType: String, mention: ELQuery with MentionEntityPairs.MentionWithContext, entity: WikipediaEntity, galagoEnitityDoc: Document): Unit = {
      val probs = fieldMatchFeatures(mention.name, entity, galagoEnitityDoc)

      // The tuple is built as (fieldProb, queryProb), so likelihood is the summed log and
      // probability is the whole-query value.
      for ((field, (likelihood, probability)) <- probs) {
        addUnprefixedValueFeature(fieldLikelihood + "_" + field, likelihood)
        addUnprefixedValueFeature(fieldProbability + "_" + field, probability)
      }
    }

    def popularityFeatures(mention: ELQuery with MentionEntityPairs.MentionWithContext, entity: WikipediaEntity, galagoEnitityDoc: Document, exactCountMap: mutable.HashMap[String, Int]): Unit = {
      val galagoEntity = entity.asInstanceOf[GalagoWikipediaEntity[ELQuery]]
      // Metadata absent means "0"; a value that is not an integer makes toInt throw
      // NumberFormatException.
      var inlink: Int = galagoEnitityDoc.metadata.getOrElse("inlink", "0").toInt
      // Clamping to 1 keeps the log at zero or above: 1 gives 0.0, 100 gives about 4.61.
      if (inlink <= 0)
        inlink = 1
      addUnprefixedValueFeature(inlinkCount, Math.log(inlink))

      var stanfordInlink: Int = galagoEnitityDoc.metadata.getOrElse("externalLinkCount", "0").toInt
      if (stanfordInlink <= 0)
        stanfordInlink = 1
      addUnprefixedValueFeature(stanfordWebInlinkCount, Math.log(stanfordInlink))

      // rough estimate of linkProb.
      var totalAnchors = 0.5
      if (mention.name.length > 0) {
        totalAnchors += searcher.getFieldTermCount(mention.name, "anchor-exact")
        val exactAnchorCount = exactCountMap.getOrElse("anchor-exact", 0)
        // When this entity's own exact count exceeds the corpus total, the ratio would pass 1, so
        // the entity's inlink count is used as the denominator instead.
        if (totalAnchors < exactAnchorCount) {
          addUnprefixedValueFeature(linkProb, exactAnchorCount.toDouble / inlink.toDouble)
        } else {
          val linkProbVal: Double = (exactAnchorCount).toDouble / totalAnchors
          addUnprefixedValueFeature(linkProb, linkProbVal)
        }
      } else {
        addUnprefixedValueFeature(linkProb, 0.0)
      }

      // Same estimate as above over the stanf_anchor-exact field, falling back to the external
      // link count.
      var totalStanfAnchors = 0.5
      if (mention.name.length > 0) {
        totalStanfAnchors += searcher.getFieldTermCount(mention.name, "stanf_anchor-exact")
        val exactStanfAnchorCount = exactCountMap.getOrElse("stanf_anchor-exact", 0)
        if (totalStanfAnchors < exactStanfAnchorCount) {
          addUnprefixedValueFeature(externalLinkProb, exactStanfAnchorCount.toDouble / stanfordInlink.toDouble)
        } else {
          val stanfLinkProb = exactStanfAnchorCount.toDouble / totalStanfAnchors
          addUnprefixedValueFeature(externalLinkProb, stanfLinkProb)
        }
      } else {
        addUnprefixedValueFeature(externalLinkProb, 0.0)
      }

    }

    /**
     * Casts to GalagoWikipediaEntity, so any other WikipediaEntity subtype throws
     * ClassCastException. galagoScore1 is exp of the raw score, e.g. score -1 gives 0.368.
     */
    def generateGalagoEntityLinkingFeatures(mention: ELQuery with MentionEntityPairs.MentionWithContext, entity: WikipediaEntity, otherCands: Seq[WikipediaEntity]): Unit = {
      val galagoEntity = entity.asInstanceOf[GalagoWikipediaEntity[ELQuery]]
      val results = otherCands.map(c => c.asInstanceOf[GalagoWikipediaEntity[ELQuery]])

      val prob = Math.exp(entity.score)
      addUnprefixedValueFeature(galagoScore1, prob)

      // exp(K) multiplies both the numerator and every term of the sum, so it cancels. The result
      // is a softmax of the entity score over the entity and otherCands: the entity at -1 and one
      // other candidate at -2 give e^-1/(e^-1+e^-2) ≈ 0.73; with no other candidate it is 1.0.
      var K = entity.score
      var sum = 0.0
      // The entity is appended to otherCands, so the sum holds its term once plus one term per
      // entry in otherCands.
      for (cand <- results :+ galagoEntity) {
        sum += Math.exp(K + cand.score)
      }
      val recoveredScore = Math.exp(K + entity.score)
      val normalized = recoveredScore / sum
      addUnprefixedValueFeature(galagoScoreNorm, normalized)
    }

    /**
     * contextType is appended after "-", so one call per context kind yields four distinct
     * features.
     */
    def contextSimFeatures(mContext: String, eContext: String, contextType: String): Unit = {
      val textSimFeatures = LanguageModelFeatures.computeLmSimilarity(mContext, eContext, smoothing = true)
      addUnprefixedValueFeature(cosineFeature + "-" + contextType, textSimFeatures.cosine)
      addUnprefixedValueFeature(kldivergenceFeature + "-" + contextType, textSimFeatures.klDivergence)
      addUnprefixedValueFeature(jsdivergenceFeature + "-" + contextType, textSimFeatures.jsDivergence)
      addUnprefixedValueFeature(jaccardFeature + "-" + contextType, textSimFeatures.jaccard)
    }

    def documentContextNameVariants(mention: ELQuery with MentionEntityPairs.MentionWithContext, entity: WikipediaEntity): Unit = {
      val contextAnalyzer = new NaiveQueryContextBuilder()
      var altNameList : List[String] = List()
      // Any failure building the context is printed and leaves the list empty, which makes this
      // method emit no features at all.
      try {
        val context = contextAnalyzer.buildContext(mention)
        altNameList = context.altNames.toList

      } catch {
        case e => println("Unable to get context for mention: " + mention)
      }

      val eName: String = normalizeText(entity.name)
      if (altNameList.length > 0) {
        var exactMatch = 0.0
        var contains = 0.0
        var editDistanceSum = 0.0
        // 1000 is the starting minimum, so it is reported only if every edit distance is at least
        // that large.
        var editDistanceMin = 1000
        var maxDice = 0.0
        var avgDice = 0.0
        var maxJaccard = 0.0
        var avgJaccard = 0.0
        var avgFieldMatches = 0.0
        var maxFieldMatch = 0.0

        for (a <- altNameList) {
          val normalizedName = normalizeText(a)
          val mSet = normalizedName.split(" ").toSet

          // The two flags are sticky: one matching alt name sets each to 1.0 for the whole list.
          if (normalizedName == eName) {
            exactMatch = 1.0;
          }

          // Tests whether the alt name contains the entity name, not the reverse.
          if (normalizedName.contains(eName)) {
            contains = 1.0;
          }

          val eSet = eName.split(" ").toSet
          val intersect = mSet.intersect(eSet).size
          // For alt name "bill clinton" against entity "william jefferson clinton": intersect 1,
          // size 5, union 4, giving Jaccard 0.25 and Dice 0.4.
          val size = mSet.size + eSet.size
          val union = (mSet ++ eSet).size

          //Jaccard
          val jaccard = 1.0 * intersect / union
          avgJaccard += jaccard
          if (jaccard > maxJaccard) {
            maxJaccard = jaccard;
          }

          //Dice
          val dice = (2.0 * intersect) / (1.0 * size)
          avgDice += dice
          if (dice > maxDice) {
            maxDice = dice;
          }

          //Edit Distance
          val editDistance = cc.factorie.app.strings.editDistance(normalizedName, eName)
          editDistanceSum += editDistance
          if (editDistance < editDistanceMin) {
            editDistanceMin = editDistance
          }

        }
        addUnprefixedValueFeature(altNameEquals, exactMatch)
        addUnprefixedValueFeature(altNameContains, contains)
        // Averages divide by the number of alt names, which the enclosing check guarantees is
        // non-zero.
        addUnprefixedValueFeature(altNameAvgDice, 1.0 * avgDice / altNameList.length)
        addUnprefixedValueFeature(altNameMaxDice, 1.0 * maxDice)
        addUnprefixedValueFeature(altNameAvgJaccard, 1.0 * avgJaccard / altNameList.length)
        addUnprefixedValueFeature(altNameMaxJaccard, 1.0 * maxJaccard)
        addUnprefixedValueFeature(altNameAvgEditDistance, 1.0 * editDistanceSum / altNameList.length)
        addUnprefixedValueFeature(altNameMinEditDistance, 1.0 * editDistanceMin)
      }
    }

    /**
     * Implementations of the UMass Entity Linking Features
     */
    def generateUMassEntityLinkingFeatures(mention: ELQuery with MentionEntityPairs.MentionWithContext, entity: WikipediaEntity, otherCands: Seq[WikipediaEntity]): Unit = {

      // Only normalized names are compared here, so only the " norm" surface features appear.
      surfaceFeatures(normalizeText(mention.name), normalizeText(entity.name), normalized = true)

      // The document is fetched once and shared by the three steps that follow, avoiding repeated
      // searcher lookups.
      val document = searcher.getDocument(entity.title, cc.dornetix.user.dietz.tacco.util.ConfInfo.fetchGalagoParsedDocument)
      val text = normalizeText(cc.dornetix.user.dietz.tacco.features.util.WikiXmlTextExtractor.extractText(document.document))

      // Casts the mention to TacELQuery2 to read its full text for the document-level context
      // comparison.
      val elQuery = mention.asInstanceOf[TacELQuery2]
      contextSimFeatures(elQuery.fullText, text, "doc")
      queryFieldMatchFeatures("Orig", mention, entity, document.document)
      // Must run before popularityFeatures, which needs the returned anchor-exact and
      // stanf_anchor-exact counts.
      val exactMatchCounts = exactFieldMatchFeatures("Exact", mention, entity, document.document)

      popularityFeatures(mention, entity, document.document, exactMatchCounts)
      documentContextNameVariants(mention, entity)

      generateGalagoEntityLinkingFeatures(mention, entity, otherCands)
    }
  }

  def main(args: Array[String]) {
    val featureMap = mutable.Map[String, Double]()
    val prefixSeparator = " . "

    // Binary features become keys of the form "prefix . category=value" with value 1.0, e.g.
    // "UMassNoNLPEntityLinkingFeatures . surfaceMatch norm=" when value is empty.
    def addFeatureCall(prefix: String, category: String, value: String) = {
      featureMap += Tuple2(prefix + prefixSeparator + category + "=" + value, 1.0)
    }

    // Valued features are keyed without "=", and a repeated key overwrites the earlier value in
    // the map.
    def addFeatureValueCall(prefix: String, category: String, value: Double) = {
      featureMap += Tuple2(prefix + prefixSeparator + category, value)
    }

    val candidateGenerator = new GalagoCandidateGenerator()
    val entity = candidateGenerator.getDocumentAsEntity("Bill_Clinton")
    val mention = new TacELQueryImpl("eng-NG-31-101177-10944212", "ORG", "EL_00012", "Bill Clinton", "NIL")
    val umassNoNlpFeatures = new FeatureSetup(addFeatureCall, addFeatureValueCall) with UMassNoNLPLinkingFeatures

    umassNoNlpFeatures.generateUMassEntityLinkingFeatures(mention, entity.get, Seq[WikipediaEntity]())

    // Keys are printed in plain string order, each followed by "=" and its stored value.
    featureMap.keySet.toList.sortWith((s1, s2) => s1 < s2).map(p => println(p + "=" + featureMap.get(p).get))

  }

}
