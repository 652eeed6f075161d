/*
 * Runs an entity-linking experiment end to end: the pipeline is trained with a feature ranker that
 * precomputes features, then it predicts, writes the predictions and optional rankings to
 * configured files, and evaluates them. The app object calls train, predict and shutdown in that
 * order inside the "total" timer, then prints the timer summaries.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{RankingWriter, NoNilEntityPipeline}
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.{PrintConfInfo, PausableTimer, GlobalTimers, GlobalCounters}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.ConfigurableFeatureRankingMain
import cc.dornetix.user.dietz.tacco.entitylinking.TacPipelineHookup

class TacNoNilEntityLinking extends NoNilEntityPipeline with TacPipelineHookup with RankingWriter {

  val ranker = new ConfigurableFeatureRankingMain(precomputeFeatures = true)

  PrintConfInfo.print()

  type PredictionEntryType = PredictEntry
  type PredictionsType = Seq[PredictEntry]

  def train() {
    trainPipeline()
    // The missing-NLP report is printed and then cleared, so the report in predict covers only
    // prediction.
    printMissingNlpInfo()
    resetMissingNlpInfo()
  }

  def predict(): Unit = {

    val fullpredictions: Seq[PredictEntry] = predictPipeline()
    // continue the evaluate timer
    GlobalTimers("evaluate").continue
    // Only the pair from each entry goes to output and evaluation; full entries feed only the
    // ranking dump.
    val predictions = fullpredictions.map(_.getPair)
    // print predictions and, if requested, the rankings to files
    printPredictionOutput(predictions, ConfInfo.predictionOutput)
    if (ConfInfo.printRankDebug) {
      this.rankingWriter(fullpredictions, ConfInfo.rankingOutput)
    }
    //eval
    val eval = new TacEntityLinkingEvaluation(this)
    val result = eval.evaluatePredictions(predictions)
    GlobalTimers("evaluate").break
    printMissingNlpInfo()
    println(result)
  }
}

object TacNoNilEntityLinkingApp {
  def main(args: Array[String]): Unit = {
    GlobalTimers("total").continue
    val linker = new TacNoNilEntityLinking()

    linker.train()
    linker.predict()
    linker.shutdown()
    println(GlobalTimers.printTimerInfo())
    // The guard avoids dividing by zero; for example, 4 items over 2 seconds prints 0.5 seconds
    // per item.
    if (GlobalCounters("tfidf") > 0)
      println("tfidf per item took " + PausableTimer.runningForHumanFormat(GlobalTimers("tfidf").runningFor / GlobalCounters("tfidf")))
  }
}
