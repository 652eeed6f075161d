/*
 * Loads TAC documents, runs tempered neighborhood inference over their query mentions with trained
 * weights, and evaluates the predicted answers. NeighborPredictRun fixes the query and entity
 * types and chains weight import, random starting answers, pairwise inference and evaluation,
 * reading only the scms its subclass supplies.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.entitylinking._
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import jink._
import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.loadrun.evaluator.Evaluator
import cc.dornetix.user.dietz.tacco.entitylinking.loadrun.predictor.QueryMentionPredictor

trait NeighborPredictRun
  extends NeighborhoodLinkingModel
  with NeighborLoadrun
  with QueryMentionPredictor
  with Evaluator
{
  type RawQuery = TacELQuery
  type RawEntity = WikipediaEntity
  type PredictionsType

  def getGroundTruthHookup = TacWikiGroundTruthHookup

  def runPredictionInference(numIters: Int): Unit = {
    importBaseWeights(ConfInfo.modelDir)
    importWeights(ConfInfo.modelDir)
    println("NeighborLinkingFeatureDimensionDomain.categoryValues = " + NeighborLinkingFeatureDimensionDomain.categoryValues.mkString("\n"))
    println("\nRankingFeatureDimensionDomain.categoryValues = " + RankingFeatureDimensionDomain.categoryValues.mkString("\n"))

    // generate variables
    val allqueries = scms.flatMap(scm => scm.queryMentions)
    this.outputStatistics
    val singleRefs = allqueries.map(q => q.answerRef)
    println("Number of prediction queries " + allqueries.length)
    // Every answer starts from a random value before inference; the second argument list receives
    // null.
    singleRefs.foreach(_.setRandomly()(null)) // what is the random seed here?
    val pairRefs = queryPairs(allqueries)
    // Single-query and query-pair factors both feed the tempered inference.
    temperedInference(singleRefs, numIters, pairRefs, predictor, pairPredictor)
  }

  def predictAndEval(numIters: Int): Unit = {
     runPredictionInference(numIters)
     println("\n=======================\n")

     // Nuisance queries still take part in inference above, but only the rest are converted and
     // evaluated here.
     val challengeQueries = for (scm <- scms; query <- scm.queryMentions; if !query.isNuissance) yield query
    val fullpredictions = convertRankPrediction(challengeQueries, Seq())
     evaluate(fullpredictions)
    
  }

}

object NeighborLoadpredictMain {

  def main(args: Array[String]): Unit = {
    val docids = NeighborLoadrun.scan("tac")
    val testDocids = docids
    val testScms = testDocids.map(NeighborLoadrun.load(_))
    testScms.foreach(testScm => {
      testScm.queryMentions.foreach(qm => {
          // The cast throws if a mention's data is not a TacELQuery.
          val q : TacELQuery = qm.data.asInstanceOf[TacELQuery]
          println(q.queryId + " " + q.name + " " + q.source + "/" + q.docId + "  -> " + q.groundTruthWikiTitle)
        }
      )
    })

    // The anonymous subclass supplies the loaded documents as scms, which inference and evaluation
    // read.
    val pred = new NeighborPredictRun {
      def scms = testScms
    }
    pred.importWeights(ConfInfo.modelDir)
    // show weights
    pred.printWeights()

    pred.predictAndEval(20)
  }

}
