/*
 * Builds entity-linking training data from the Wikipedia article of each query's oracle entity.
 * selectContextTrainingSets fetches each such article and turns its accepted anchors into
 * synthetic queries whose gold entity is the link destination. It then asks a Galago candidate
 * generator for candidates for each query. Anchors whose destination appears among the candidates
 * become QueryMentions, and mentions from one article share a CoMentions set, which supplies the
 * coreference edges. acceptAnchor and cleanAnchorText filter and normalise anchors, and RegexTest
 * runs the cleaning regex on one sample string.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink.training

import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.GalagoCandidateGenerator
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.entitylinking.jink.ContextMentionsTrainingSetSelector
import cc.dornetix.user.dietz.tacco.entitylinking.jink.ContextMentionsTrainingSetSelector.ContextTrainingSets
import cc.dornetix.user.dietz.tacco.features.util.WikiLinkExtractor
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlNerMention
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable

/**
  * Trainset Selector which generates trainings mentions including coreference edges from anchors on
  * the Wikipedia page of the TAC oracle entity.
  */

class NeighborTrainSetSelector[RawQuery <: TacELQuery2, RawEntity <: DataEntity](
  maxCandidates: Int,
  maxNuissanceCandidates: Int,
  doShuffle: Boolean,
  findCandidateEntities: (RawQuery, Int) => Seq[RawEntity],
  isNilQuery: (RawQuery) => Boolean,
  isTrueCandidate: (RawQuery, RawEntity) => Boolean,
  parallelProcessing: Boolean = ConfInfo.parallelProcessing)
  extends ContextMentionsTrainingSetSelector[RawQuery, RawEntity](
    maxCandidates,
    maxNuissanceCandidates,
    doShuffle,
    findCandidateEntities,
    isNilQuery,
    isTrueCandidate,
    parallelProcessing
  ) {

  /**
   * Caching is off and candidates come from the file keyed by
   * ConfInfo.neighborTrainCandidateFileKey; its galagoSearcherTacKb is also used to fetch the
   * article text.
   */
  val candidateGeneratorForAnchors = {
    new GalagoCandidateGenerator[TacELQueryNerMention, WikipediaEntity](
      key = ConfInfo.neighborTrainCandidateFileKey, parseClueWeb = ConfInfo.candsFromRunFile, useCache = false)
  }

  /**
   * Each comma, underscore, period, semicolon, hyphen or colon becomes one space and runs are not
   * collapsed, so "St._Louis" becomes "St  Louis" with two spaces.
   */
  def cleanAnchorText(text: String): String = text.replaceAll("[,_\\.;\\-_:]", " ")


  /**
   * Keeps only anchors from paragraph 0 whose text starts with an uppercase letter and whose
   * destination is not a File, Category, Template or list page; empty anchor text falls back to
   * 'a' and is rejected.
   */
  def acceptAnchor(anchor: WikiLinkExtractor.Anchor): Boolean = {
    val wikiTitle = anchor.destination
    val acceptableFileType = (!wikiTitle.startsWith("File:")) && (!wikiTitle.startsWith("Category:")) &&
      (!wikiTitle.startsWith("Template:")) && (!wikiTitle.startsWith("List of")) && (!wikiTitle.startsWith("Lists of"))

    val isUpper = anchor.anchorText.headOption.getOrElse('a').isUpper

    val firstParagraph = anchor.paragraphId == 0

    acceptableFileType && isUpper && firstParagraph
  }

  override def selectContextTrainingSets(queries: Seq[RawQuery]): ContextTrainingSets = {
    val trainingWikiArticles = {
      val trainingWikiArticles = mutable.ListBuffer[WikipediaEntity]()
      // Queries without an oracle article are skipped, so there may be fewer articles than
      // queries.
      queries.foreach(q => nuissanceCandidateGenerator.getTacOracleAsWikiResult(q) match {
        case Some(x) => trainingWikiArticles += x;
        case _ => // if not present skip it.
      })
      trainingWikiArticles
    }

    // collect query anchors

    val queryAnchorMap = mutable.HashMap[String, mutable.ListBuffer[WikiELQueryNerMention]]()
    var anchorNum = 0
    trainingWikiArticles.foreach { e =>
      val queryAnchors = mutable.ListBuffer[WikiELQueryNerMention]()
      var docQuery: TacELQueryImpl = null
      val doc = candidateGeneratorForAnchors.galagoSearcherTacKb.getDocument(e.title, ConfInfo.fetchGalagoParsedDocument).document
      val allAnchors = WikiLinkExtractor.extractLinks(doc)
      // Takes the first 20 accepted anchors and keeps one per distinct anchor text; because
      // groupBy builds a Map, the surviving order, and so the indexes below, need not follow
      // document order.
      val anchors = allAnchors.filter(acceptAnchor).take(20).groupBy(_.anchorText).unzip._2.map(_.head)
      anchors.zipWithIndex.foreach { case (anchor, anchorIdx) =>
          println("anchor.anchorText: " + anchor.anchorText + " / clean: " + cleanAnchorText(anchor.anchorText) +" / dest " + anchor.destination)
          // The synthetic id joins docId and index, so the third anchor of article X gets "X#2".
          val fakeQueryId = e.docId + "#" + anchorIdx
          val origQuery = new TacELQueryImpl(e.docId, "UNK", fakeQueryId, anchor.anchorText, anchor.destination, false)
          if (docQuery == null) docQuery = origQuery
          // Mention text is the cleaned anchor, while the end offset uses the raw anchor text's
          // length.
          val anchorMention = new NlpXmlNerMention(cleanAnchorText(anchor.anchorText), Seq(), 0, false, 0, 0, 0, anchor.anchorText.length, "UNK")
          println("anchorMention = " + anchorMention.text() + "     " +anchorMention);

          val anchorQuery = new WikiELQueryNerMention(e.docId, "UNK", fakeQueryId, anchor.anchorText, anchor.destination, false, e, Some(origQuery), Seq(anchorMention))

          queryAnchors += anchorQuery
          anchorNum += 1
      }
      // Articles with the same docId overwrite one another's entry here.
      queryAnchorMap += e.docId -> queryAnchors
    }
    queryAnchorMap.foreach{case (key,value) => println("QueryAnchorMap: " + key + " -> " + value)}
    // create query mentions for each query

    val queryMentions = mutable.ListBuffer[QueryMention]()
    val comentions = mutable.ListBuffer[CoMentions]()
    queryAnchorMap.foreach {case (docId, queryAnchors) => {
      System.err.println("\n--- " + docId + " ---")

      // Every article gets a set, even when none of its anchors survive, so a set may stay empty.
      val comentionsSet = new CoMentions
      comentions += comentionsSet

      queryAnchors.foreach(qm => {
        println("qm: " + qm)
        val cands = candidateGeneratorForAnchors.findCandidateEntities(qm, maxNuissanceCandidates)
        if (cands.isEmpty) {
          System.err.println("No Cands for Query Anchor " + qm)
        }

        // Gold match needs exact equality between the candidate's wikipediaTitle and the anchor
        // destination; anchors without a match are logged and dropped.
        val trueCandIdx = cands.indexWhere(cand => cand.wikipediaTitle.equals(qm.nodeId))
        if(trueCandIdx == -1){
          System.err.println("True candidate not found in cands. True " + qm.nodeId + " cands:" + cands.map(_.wikipediaTitle).mkString(", "))
        }

        if (trueCandIdx > -1) {
          val candEntities = cands.map(c => new CandEntity(c.toString, c))
          val trueCand = candEntities(trueCandIdx)

          val qment = new QueryMention(qm.toString, qm, Some(trueCand), candEntities)
          // Registering the mention and pointing it back at the set links all surviving mentions
          // from one article.
          comentionsSet.add(qment)(null)
          qment.setCoMentionSet(comentionsSet)
          queryMentions += qment
        }
      })
    }}

    println("Query Mention from TrainingContext:")
    queryMentions foreach (println(_)) 

    // The same mention list is passed as both the first and third argument.
    ContextTrainingSets(queryMentions, comentions, queryMentions)
  }

}

object RegexTest {

  def main(args: Array[String]) {
    // Same regex as cleanAnchorText; the sample has none of those characters, so it prints
    // unchanged.
    def cleanAnchorText(text: String): String = text.replaceAll("[,_\\.;\\-_:]", " ")
    println(cleanAnchorText("Anna lena Berg"))
  }
}
