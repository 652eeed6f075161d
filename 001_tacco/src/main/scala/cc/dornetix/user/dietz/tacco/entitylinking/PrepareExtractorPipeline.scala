/*
 * Reads the 2012 TAC competition queries and requests NLP annotation for each query document, and
 * parses a whitespace-separated candidate run file into entity candidates. main first rejects a
 * configuration with filterNoNlpInfo set, then creates the extract script and prints the
 * configuration before looping over the queries.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.{PrintConfInfo}
import cc.dornetix.user.dietz.tacco.data.{ GalagoWikipediaEntity, TacELQueryImpl }
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import cc.dornetix.user.dietz.tacco.data.TacELQuery
import scala.io.Source
import scala.collection.mutable.ListBuffer
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TacCompetitionQueryLoader

object PrepareExtractorPipeline extends TacPipelineHookup {
  val ex = NlpExtractor
  val searcher = KnowledgeBaseSearcher.getSearcher

  /**
   * Built from configuration, e.g. directory "runs", query type "q", 10, 5, 3 gives
   * "runs/q_10_5_3.run".
   */
  val runFileName =
    ConfInfo.galagoRunDir +
      "/" +
      ConfInfo.candidateQueryType +
      "_" + ConfInfo.maxCandidates +
      "_" + ConfInfo.numTrainQueries +
      "_" + ConfInfo.numTestQueries +
      ".run"

  def main(args: Array[String]) {
    if (ConfInfo.filterNoNlpInfo) throw new Error("ConfInfo.filterNoNlpInfo has to be false")

    ex.createExtractScript
    PrintConfInfo.print
    TacCompetitionQueryLoader.test2012Queries[TacELQueryImpl] foreach (q => {
      println(q)
      // The document text is passed as a function rather than a string.
      println(ex.getOrQueueNlp(() => q.fullText, q.docId, q.source))
    })
  }

  def loadCandidateRunFile() = {
    println("LOADING RUN FILE: " + runFileName)

    val runResults = new ListBuffer[GalagoWikipediaEntity[TacELQuery]]()

    val runSource = Source.fromFile(runFileName, "UTF-8")
    // finally closes the file even when a line fails to parse.
    try runSource.getLines.foreach(line => {
      // A line needs six fields; fewer throws an index exception, and bad numbers throw
      // NumberFormatException.
      val data = line.split("\\s+")

      val queryId = data(0)
      val wikiId = data(1).toInt
      val galagoId = data(2)
      val score = data(3).toDouble
      val tacIds = data(4).split(",")
      val source = data(5)

      val candidate = new GalagoWikipediaEntity[TacELQuery](
        galagoId,
        wikiId,
        null,
        score,
        searcher,
        tacIds,
        source)

      runResults += candidate
    }) finally runSource.close()

    runResults
  }
}
