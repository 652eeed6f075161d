/*
 * Runs a TAC entity-linking experiment: the app trains, predicts, then shuts the pipeline down.
 * Each phase reduces entries to pairs with getPair, scores them with TacEntityLinkingEvaluation
 * and prints the result. Prediction also writes the pairs to the configured output, and optionally
 * the full entries as a ranking debug file.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import cc.dornetix.user.dietz.tacco._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil.ConfigurableNilClassifyMain
import cc.dornetix.user.dietz.tacco.entitylinking.baseline._
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.util.ConfInfo

class TacWikiNoRankEntityLinking extends NoRankBasicEntityLinkingPipeline with RankingWriter {
  type PredictionEntryType = PredictEntry
  type PredictionsType = Seq[PredictionEntryType]
  val nilPredict: ConfigurableNilClassifyMain = new ConfigurableNilClassifyMain(true)

  def train() {
    val trainResults = trainPipeline
    val predictions = trainResults.map(entry => entry.getPair)

    val eval = new TacEntityLinkingEvaluation(this)
    val result = eval.evaluatePredictions(predictions)
    println(result)

    printMissingNlpInfo
    // Clearing here makes predict report only gaps found during prediction.
    resetMissingNlpInfo()
  }

  def predict() {
    val fullpredictions = predictPipeline
    // The evaluate timer resumes here and pauses after scoring, so it also covers writing outputs.
    GlobalTimers("evaluate").continue

    val predictions = fullpredictions.map(entry => entry.getPair)
    printPredictionOutput(predictions,ConfInfo.predictionOutput)
    if (ConfInfo.printRankDebug) rankingWriter(fullpredictions,ConfInfo.rankingOutput)

    val eval = new TacEntityLinkingEvaluation(this)
    val result = eval.evaluatePredictions(predictions)
    GlobalTimers("evaluate").break

    printMissingNlpInfo
    println(result)
  }

  // This runs in the constructor, so the configuration prints once per instance.
  PrintConfInfo.print
}

object TacWikiNoRankEntityLinkingApp {

  def main(args: Array[String]) {
    System.out.println("Starting JVM with memory: " + Runtime.getRuntime.maxMemory() / (1024 * 1024))
    GlobalTimers("total").continue

    val linker = new TacWikiNoRankEntityLinking()
    linker.train()
    linker.predict()
    linker.shutdown()

    //very shallow timing information
    println(GlobalTimers.printTimerInfo())
    // The guard avoids dividing by zero when no tfidf items were counted.
    if (GlobalCounters("tfidf") > 0) println("tfidf per item took " + PausableTimer.runningForHumanFormat(GlobalTimers("tfidf").runningFor / GlobalCounters("tfidf")))
  }
}
