/*
 * Evaluates entity linking on a query set by ranking each query's candidate documents with a
 * RankLib model and with a baseline ranker, then writing each query's top candidate as a
 * prediction file. main loads instances through loadInstances and passes each ranker's
 * query-id-to-documents map to writeTACResults. writeTACResults builds one prediction per query
 * and hands the list to writeRawRankOutput, which writes the file into the raw output directory.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.{File, PrintWriter}

import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacPredictionWriter
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacPredictionWriter.LinkerQueryPrediction
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import org.lemurproject.galago.core.retrieval.ScoredDocument

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

object FullSystemEvaluator {
  def main(args: Array[String]) {
    // These flags pick the query sets; with these values only the 2012 test queries are ranked and
    // written.
    val trainSet = false
    val testSet = true
    val modelFile1 = "./ltr/ranklib7.model"
    val modelFile2 = "./ltr/ranklib6.model"
    val modelFile3 = "./ltr/ranklib13.model"
    val modelFile4 = "./ltr/ranklib_new_combined1.model"
    val modelFile5 = "./ltr/ranklib_new_combined2.model"

    val outputEvalDir = "./eval2012crazyprf"
    new File(outputEvalDir).mkdirs() // make sure that directory exists
    val rawFilename = "./rankOutputFullWiki2012crazyprf"
    // This directory must exist before writeRawRankOutput opens files inside it.
    new File(rawFilename).mkdirs() // make sure that directory exists
    val goldStandard = TacLinkingEvaluator.loadGoldStandardFile(RedisInfo.elTestAnnoFile)

    val useTacOnly = false

    // evaluate the reranker
    if (trainSet) {
      val trainingQueries = SimpleRankUtil.selectTrainingQueries()
      val trainingInstances = loadInstances(trainingQueries)
      val rerankedResults = RankLibReranker.rerank(trainingInstances, useTacOnly, modelFile1)
      // Only the last path component of this name is used, so this file also lands in rawFilename
      // rather than ./eval.
      writeTACResults(trainingQueries, rerankedResults, "./eval/tac_train1", rawFilename)
    }
    if (testSet) {
      val testQueries = SimpleRankUtil.select2012TestQueries()
      val testInstances = loadInstances(testQueries)
      val testRerankedResults = RankLibReranker.rerank(testInstances, useTacOnly, modelFile1)
      writeTACResults(testQueries, testRerankedResults, outputEvalDir + "/tac_supervised_model1", rawFilename)

      // The baseline ranks the same instances as the reranker, so both output files cover the same
      // queries.
      val baselineResults = GalagoOnlyRanker.evaluateBaseline(testInstances, useTacOnly, modelFile1)
      writeTACResults(testQueries, baselineResults, outputEvalDir + "/tac_retrieval_baseline", rawFilename)
    }
  }

  /**
   * Emits exactly one prediction per input query, in query order. A query missing from the map or
   * with an empty result array gets a prediction with neither TAC id nor title. Otherwise the head
   * of the array is taken as the top result.
   */
  def writeTACResults(queries: Seq[TacELQuery],
                      rerankedResults: mutable.HashMap[String, Array[ScoredDocument]],
                      filename: String,
                      rawFilename: String) = {

    val finalResults = new ListBuffer[TacPredictionWriter.LinkerQueryPrediction]
    queries.foreach { q =>
      rerankedResults.get(q.queryId) match {
        case None => {
          finalResults += new TacPredictionWriter.LinkerQueryPrediction(q.queryId, q.name, q.enttype, None, None)
        }
        case Some(results) => {
          if (results.length == 0) {
            println("Results with no top result!?! " + q.queryId)
            finalResults += new TacPredictionWriter.LinkerQueryPrediction(q.queryId, q.name, q.enttype, None, None)
          } else {
            val topResult = results.head
            // The mapped value is a comma-separated string of TAC ids. If the title is unmapped or
            // maps to an empty string, the prediction keeps the title and score but has no TAC id.
            // For example, "E1,E2" yields "E1".
            val tacIdListOpt = IdMap.wikiTitle2TacIdMap.get(topResult.documentName)
            tacIdListOpt match {
              case None =>
                finalResults += new TacPredictionWriter.LinkerQueryPrediction(q.queryId, q.name, q.enttype, None, Some(topResult.documentName), topResult.score)
              case Some(tacIdList) if (tacIdList == "") =>
                finalResults += new TacPredictionWriter.LinkerQueryPrediction(q.queryId, q.name, q.enttype, None, Some(topResult.documentName), topResult.score)
              case Some(tacIdList) =>
                // take the first TAC ID
                //TODO: is it okay to always take the first mapping?
                finalResults += new TacPredictionWriter.LinkerQueryPrediction(q.queryId, q.name, q.enttype, Some(tacIdList.split(",").head), Some(topResult.documentName), topResult.score)
            }
          }
        }
      }
    }
    println("\nWriting and Evaluating model: " + filename)
    writeRawRankOutput(rawFilename, filename, finalResults)
  }

  def writeRawRankOutput(dir: String, filename: String, predictions: Seq[LinkerQueryPrediction]): Unit = {
    // Each line of the file has the format:
    //<query id> TAB <query name> TAB <entity type> TAB <top-1 result TAC KB ID or '' if nil> TAB <top-1 result Wikipedia title or '' if nil> TAB <score for the top-1 result>

    val targetFile = new File(filename)

    // With filename "./eval2012crazyprf/tac_supervised_model1", the output is
    // "<dir>/tac_supervised_model1.rankPrediction". An existing file with that name is
    // overwritten.
    val writer = new PrintWriter(dir + File.separator + targetFile.getName +".rankPrediction")
    predictions.foreach{p =>
      // A missing TAC id or title becomes an empty, trimmed field, so every line keeps all six
      // tab-separated columns.
      val string = p.queryId + "\t" +
        p.queryName + "\t" +
        p.entityType + "\t" +
        p.tacId.getOrElse("").trim + "\t" +
        p.wikiTitle.getOrElse("").trim + "\t" +
        p.score
      println(p + " " + string)
      writer.println(string)
    }
    writer.close()
  }

  /**
   * Loads instances for the given queries with the "_m2eOnly" suffix and prints how many were
   * loaded.
   */
  def loadInstances(queries: Seq[TacELQuery]) = {
    // load the data for the queries that we are interested in
    val instances = SimpleRankUtil.loadXmlDataForQuerySet(queries, "_m2eOnly")
    println("Total test instances: " + instances.size)
    instances
  }
}
