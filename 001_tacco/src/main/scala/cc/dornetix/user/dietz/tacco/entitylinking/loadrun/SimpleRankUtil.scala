/*
 * Picks TAC entity-linking queries for training or testing, loads each query's serialized
 * co-mention instance from disk, and keeps only the instances that can be used for ranking. Query
 * selection can thin the split lists from TacCompetitionQueryLoader by keeping one index in every
 * mod, depending on ConfInfo flags. Loaded instances then pass through filterQueriesForRanking,
 * which drops NIL queries and queries whose candidates miss the ground-truth title. Every check
 * looks only at the first query mention of an instance.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.File

import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TacCompetitionQueryLoader
import cc.dornetix.user.dietz.tacco.entitylinking.prep.{SerialCoMention, CoMentionTacSerializer}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable.ListBuffer

object SimpleRankUtil {

  def select2012TestQueries(): Seq[TacELQuery] = {
    TacCompetitionQueryLoader.test2012Queries
    }

  def selectTestQueries(): Seq[TacELQuery] = {
    val (trainQueries, testQueries) = TacCompetitionQueryLoader.splitQueries
    if(ConfInfo.restricTestQueries) {
      println("restrictTrainQueries")
      val testZipped = testQueries.zipWithIndex
      // keep every mod-th query; at least every query when there are fewer than requested
      val mod = math.max(1, testQueries.size/ConfInfo.numTestQueries)
      // Example: 1000 queries with numTestQueries 300 gives mod 3, keeping indices 0, 3, …, 999,
      // which is 334 queries, so the result can be larger than the number requested.
      for(t <- testZipped; if t !=null; if t._2 % mod == 0) yield t._1
    } else {
      testQueries
    }
  }

  def selectTrainingQueries(): Seq[TacELQuery] = {

    val (trainQueries, testQueries) = TacCompetitionQueryLoader.splitQueries

    if(ConfInfo.restricTrainQueries) {
      println("restrictTrainQueries")
      val trainZipped = trainQueries.zipWithIndex
      // keep every mod-th query; at least every query when there are fewer than requested
      val mod = math.max(1, trainQueries.size/ConfInfo.numTrainQueries)
      // The same mod rule as for test queries applies: 50 training queries with numTrainQueries
      // 100 gives mod max(1, 0) = 1, so all 50 are kept.
      for(t <- trainZipped; if t !=null; if t._2 % mod == 0) yield t._1
    } else {
      trainQueries
    }
  }

  def filterQueriesForRanking(instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]) : Seq[SerialCoMention[TacELQuery, WikipediaEntity]] = {
    //only use instances with non-NIL and a candidate set that contains the truth
    val nonNil = instances.filter(trainingInstance => !isNilQuery(trainingInstance.queryMentions.head.data.asInstanceOf[TacELQuery]))
    println("Non-nil: " + nonNil.size)
    val scmWithCand = nonNil.filter(trainingInstance => candidateContainsTruth(trainingInstance))
    println("Answer in candidates: " + scmWithCand.size)

    scmWithCand
  }

  /**
   * A query with no feature file is skipped, so the result can be shorter than the input. Progress
   * is printed for index 0 and then every 50th query.
   */
  def loadXmlDataForQuerySet(queries: Seq[TacELQuery], scmFeatureSet:String = "", scmDirectory: String =  ConfInfo.serialComentionPath): Seq[SerialCoMention[TacELQuery, WikipediaEntity]] = {
    val instances = new ListBuffer[SerialCoMention[TacELQuery, WikipediaEntity]]()
    for (t <- queries.zipWithIndex; if t != null) {
      val query = t._1
      val idx = t._2
      // Load the serialized co-mention graph for this query.
      val xmlData = loadXmlDataForQuery(query, scmFeatureSet, scmDirectory)
      if (xmlData != None) instances += xmlData.get
      if (idx % 50 == 0) println(idx + ": " + query)
    }
    instances.toList

  }

  def loadXmlDataForQuery(query: TacELQuery, scmFeatureSet:String = "", scmDirectory: String): Option[SerialCoMention[TacELQuery, WikipediaEntity]] = {
    val docId = query.docId
    val source = query.source
    val queryId: String = query.queryId

    // scmDirectory is joined by plain concatenation, so it must end with a separator. For example
    // "/scm/" with source "news", docId "D1", queryId "Q7" and an empty feature set gives
    // "/scm/news/D1/Q7.scm.xml".
    val dirname = scmDirectory + source + File.separator + docId
    val filename = dirname + File.separator + queryId  + scmFeatureSet + ".scm.xml"
    val featureFile = new File(filename)
    if (featureFile.exists()) {
      val instance = CoMentionTacSerializer.read(filename)
      Some(instance)
    } else {
      println("No feature file for query: " + query + " " + filename)
      None
    }
  }

  def candidateContainsTruth(mention: SerialCoMention[TacELQuery, WikipediaEntity]): Boolean = {

    val mentionData = mention.queryMentions.head
    val query = mentionData.data.asInstanceOf[TacELQuery]
    val candidates = mentionData.candidateEntities
    // find stops at the first candidate whose title matches, and an empty candidate list yields
    // None, which means false.
    val candsContainTruth = candidates.find(cand => isTrueCandidate(query, cand.data.asInstanceOf[WikipediaEntity]))
    candsContainTruth != None
  }

  def isNilQuery(query: TacELQuery): Boolean = {
    query.nodeId.toLowerCase().startsWith("nil")
  }

  def isTrueCandidate(query: TacELQuery, candidate: WikipediaEntity): Boolean = {
    // This prefix test is case-sensitive, unlike isNilQuery. A query without a ground-truth title
    // never counts as matched.
    if (query.nodeId.startsWith("NIL"))
      return false
    query.groundTruthWikiTitle match {
      case Some(tacWikiTitle) =>
        candidate.wikipediaTitle == tacWikiTitle
      case None =>
        false
    }
  }
}
