/*
 * Runs the Galago-only pipeline end to end: nothing is trained, predictions are written,
 * optionally dumped as rankings, then evaluated. The app must call train, predict, then shutdown.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import cc.dornetix.user.dietz.tacco._
import cc.dornetix.user.dietz.tacco.entitylinking._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{GalagoOnlyEntityPipeline}
import cc.dornetix.user.dietz.tacco.entitylinking.eval._
import cc.dornetix.user.dietz.tacco.util.ConfInfo

class TacGalagoOnlyEntityLinking extends GalagoOnlyEntityPipeline with TacPipelineHookup {
  type PredictionEntryType = PredictEntry
  type PredictionsType = Seq[PredictEntry]

  def train(): Unit = {
    // nothing to train
  }

  def predict() {
    val fullpredictions = predictPipeline()
    GlobalTimers("evaluate").continue
    // Full predictions are reduced to pairs for output and evaluation, and kept whole only for the
    // ranking dump.
    val predictions = fullpredictions.map(_.getPair)
    printPredictionOutput(predictions, ConfInfo.predictionOutput)
    if (ConfInfo.printRankDebug) {
      rankingWriter(fullpredictions, ConfInfo.rankingOutput)
    }
    val eval = new TacEntityLinkingEvaluation(this)
    val result = eval.evaluatePredictions(predictions)
    // The evaluate timer covers output writing and evaluation, not the prediction pipeline itself.
    GlobalTimers("evaluate").break

    printMissingNlpInfo()

    println(result)
  }

  // Runs at construction, so each new instance prints its configuration.
  PrintConfInfo.print()
}

object TacGalagoOnlyEntityLinkingApp {
  def main(args: Array[String]) {
    GlobalTimers("total").continue
    val linker = new TacGalagoOnlyEntityLinking
    linker.train()
    linker.predict()
    linker.shutdown()
    println(GlobalTimers.printTimerInfo())
  }
}
