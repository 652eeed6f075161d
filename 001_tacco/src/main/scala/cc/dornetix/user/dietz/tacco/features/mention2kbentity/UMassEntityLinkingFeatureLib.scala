/*
 * Computes similarity features between an entity-linking mention and one candidate Wikipedia
 * entity. It compares both sides' context terms, and separately the terms in windows around each
 * occurrence of their names, and scores each comparison by tf-idf, cosine and a Jaccard-style
 * overlap. The companion object holds stateless helpers for counting, occurrence search and idf
 * weights. Every feature is written through FeatureGenerator under one shared prefix, with the
 * context type appended to its name, before the coref feature generator runs.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data.{ELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.util.TfidfUtil.TfIDfEntry
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator
import cc.dornetix.user.dietz.tacco.features.util.{ConvertTermCounts2, TfidfUtil}

import scala.collection.mutable.ListBuffer

object UMassEntityLinkingFeatureLib {

  object UMassEntityLinkingFeatures {
    val featurePrefix = "UMassEntityLinkingFeatures"
    val cosineFeature = "cosineFeature"
    val tfidfFeature = "tfidfFeature"
    val jaccardFeature = "jaccardFeature"

    def normalizeName(name: String): String = TextNormalizer.normalizeText(name)

    // Dice's coefficient - 2*(s1 intersect s2)/(s1+s2)
    // Some(coeff) if s1.size+s2.size > 0; None otherwise
    def diceCoefficient[A](s1: Set[A], s2: Set[A]): Option[Double] = {
      def countInter(s1: Set[A], s2: Set[A]) =
        s1.count(o => s2.contains(o))

      val denom = s1.size + s2.size
      if (denom == 0) None else Some(2.0 * countInter(s1, s2) / denom)
    }

    def getTopEntry[A](seq: Seq[A]): Option[A] = {
      // Ties are broken by the groupBy map's iteration order, so with equal counts the returned
      // element is unspecified.
      if (seq.isEmpty) None
      else Some(seq.groupBy(x => x).maxBy(entry => entry._2.length)._1)
    }

    def getTopEntries[A](seq: Seq[A]): Seq[A] = {
      if (seq.isEmpty) Seq()
      else {
        // Returns every value tied for the highest count, so Seq(a,b,a,b,c) yields a and b in
        // unspecified order.
        val sortedByLength = seq.groupBy(x => x)
          .toSeq
          .map(entry => (entry._1, entry._2.length))
          .sortBy(tuple => -tuple._2)
        val topVal = sortedByLength.head._2
        sortedByLength
          .takeWhile(tuple => tuple._2 == topVal)
          .map(tuple => tuple._1)
      }
    }

    def findAllCharIndices(text: String, name: String): Seq[Int] = {
      val indices = new ListBuffer[Int]
      var i = text.indexOf(name)
      while (i != -1) {
        indices += i
        // Resuming at i+1 rather than after the match finds overlapping occurrences, so "aa" in
        // "aaa" gives 0 and 1.
        i = text.indexOf(name, i + 1)
      }
      indices
    }

    def findAllElemIndices(text: Seq[String], name: String): Seq[Int] = {
      val indices = new ListBuffer[Int]
      // The name's token count is derived from its spaces, so each shingle joins exactly that many
      // consecutive terms and compares them case-insensitively.
      val shingleLen = 1 + name.count(_ == ' ')
      val shingtext = text.sliding(shingleLen).map(seq => seq.mkString(" ")).toList
      var i = shingtext.indexWhere(s => s.equalsIgnoreCase(name))
      var it = i
      while (it != -1) {
        indices += i
        // The search runs on the remainder after the last hit, and the relative index is turned
        // back into an absolute one. With hits at 2 and 5, drop(3) finds 2, so i = 2+2+1 = 5. A
        // miss sets it to -1 and ends the loop.
        it = shingtext.drop(i+1).indexWhere(s => s.equalsIgnoreCase(name))
        i = it + i + 1
      }
      indices
    }

    def fetchIdfBatch(terms: Seq[String]):Map[String,Double] = {
      // The weight is 1/(docFreq+1) rather than a logarithm, so a count of 0 gives 1.0 and a count
      // of 3 gives 0.25.
      ConvertTermCounts2.getDocFreq(terms).map { case (term, count) => (term, 1.0 / (count + 1)) }
    }

  }

  trait UMassEntityLinkingFeatures extends UMassCorefEntityLinkingFeatureLib.UMassCorefEntityLinkingFeatures with FeatureGenerator {
    import UMassEntityLinkingFeatures._

    def contextSimFeatures(mContext:Seq[String], eContext:Seq[String], contextType:String) {

      val baseTermMap = TfidfUtil.baseBatchMap(mContext, (terms:Seq[String]) => fetchIdfBatch(terms))
      val tfidfMap:Map[String, TfIDfEntry] = TfidfUtil.updateBaseMap(eContext, baseTermMap)

      val tfidf = TfidfUtil.computeTfidf(tfidfMap)
      TfidfUtil.computeTanimoto(tfidfMap)
      val cosine = TfidfUtil.computeCosine(tfidfMap)

      // Counts distinct terms seen on both sides against distinct terms on either side. Mention
      // {a,b} and entity {b,c} give 1/3, and two empty contexts give 0.
      val intersect = tfidfMap.map(tuple => tuple._2).count(entry => entry.eCount > 0 && entry.mCount > 0)
      val union = (mContext.toSet union eContext.toSet).size
      val jaccard = if (union == 0.0) 0.0 else 1.0 * intersect / union

      addUnprefixedValueFeature(cosineFeature + "-" + contextType, cosine)
      addUnprefixedValueFeature(tfidfFeature + "-" + contextType, tfidf)
      addUnprefixedValueFeature(jaccardFeature + "-" + contextType, jaccard)
    }

    def docSimilarityFeatures(mention:ELQuery with MentionWithContext, entity:WikipediaEntity) {

      val mContext =  mention.contextTerms
      val eContext = entity.contextTerms

      contextSimFeatures(mContext, eContext, "doc")
    }

    def contextSimilarityFeatures(mention:ELQuery with MentionWithContext, entity:WikipediaEntity) {

      // terms within `length` tokens before and after each occurrence of the name
      def findTerms(m:MentionWithContext, length: Int):Seq[String] = {
        val mtext = m.contextTerms
        val nameTokensNum = 1 + m.name.count(_ == ' ')
        val msegments = findAllElemIndices(mtext,m.name)
          .map(idx => mtext.slice(idx-length, idx) ++ mtext.slice(idx+nameTokensNum, idx+length+nameTokensNum))
        msegments.flatten
      }

      val mContext =  findTerms(mention,20)
      val eContext = findTerms(entity,20)

      // The window features are skipped unless the name occurs with neighbouring terms on both
      // sides.
      if(!mContext.isEmpty && !eContext.isEmpty) {
        contextSimFeatures(mContext, eContext, "context20")
      }
    }

    /**
     * Runs the document-level, window and coref features in that order for one mention-candidate
     * pair.
     */
    def generateUMassEntityLinkingFeatures(mention:ELQuery with MentionWithContext, entity:WikipediaEntity, otherCands:Seq[WikipediaEntity]) {

      docSimilarityFeatures(mention, entity)
      contextSimilarityFeatures(mention, entity)

      generateUMassCorefEntityLinkingFeatures(mention, entity, otherCands)
    }

    /**
     * Both helpers supply the shared featurePrefix, so callers pass only the category.
     */
    private def addUnprefixedFeature(category:String, value:String): Unit = {
      addFeature(featurePrefix, category, value)
    }

    private def addUnprefixedValueFeature(category:String, value:Double): Unit = {
      addValueFeature(featurePrefix, category, value)
    }
  }

}
