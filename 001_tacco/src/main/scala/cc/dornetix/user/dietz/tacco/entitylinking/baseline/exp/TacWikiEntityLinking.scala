/*
 * Runs an entity-linking experiment: trains the inherited pipeline, predicts, writes predictions,
 * evaluates them and prints the result. main calls train, then predict, then shutdown, on one
 * linker. The shared "evaluate" timer spans output writing and evaluation, and "total" is resumed
 * at the start of main.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import cc.dornetix.user.dietz.tacco.{GlobalCounters, GlobalTimers, PausableTimer, PrintConfInfo}
import cc.dornetix.user.dietz.tacco.entitylinking._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{BasicEntityLinkingPipeline, RankingWriter}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil.ConfigurableNilClassifyMain
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.ConfigurableFeatureRankingMain
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.util.ConfInfo

class TacWikiEntityLinking extends BasicEntityLinkingPipeline
with TacPipelineHookup
with RankingWriter {

  // types
  type PredictionEntryType = PredictEntry;
  type PredictionsType = Seq[PredictionEntryType];

  val ranker = new ConfigurableFeatureRankingMain(true)

  val nilPredict = new ConfigurableNilClassifyMain(true)

  PrintConfInfo.print()

  def train(): Unit = {
    trainPipeline
    printMissingNlpInfo
    // Resetting after printing means the print in predict reports only what went missing during
    // prediction.
    resetMissingNlpInfo
  }

  def predict() = {
    // get predictions
    val fullpredictions: PredictionsType = predictPipeline
    GlobalTimers("evaluate").continue
    // Only the pairs are written and evaluated; the full entries are kept for the optional ranking
    // debug output.
    val predictions = fullpredictions.map(entry => entry.getPair)

    // output predictions
    printPredictionOutput(predictions, ConfInfo.predictionOutput)
    if (ConfInfo.printRankDebug) {
      rankingWriter(fullpredictions, ConfInfo.rankingOutput)
    }
    // evaluate
    val eval = new TacEntityLinkingEvaluation(this)
    val result = eval.evaluatePredictions(predictions)
    GlobalTimers("evaluate").break

    // final output
    printMissingNlpInfo
    println(result)
  }
}

object TacWikiEntityLinkingMain {
  def main(args: Array[String]) {
    GlobalTimers("total").continue
    val linker = new TacWikiEntityLinking
    linker.train()
    linker.predict()
    linker.shutdown()
    println(GlobalTimers.printTimerInfo())
    // The guard skips the per-item average when no tfidf items were counted, which avoids dividing
    // by zero.
    if (GlobalCounters("tfidf") > 0)
      println("tfidf per item took " + PausableTimer.runningForHumanFormat((GlobalTimers("tfidf").runningFor / GlobalCounters("tfidf"))))
  }
}
