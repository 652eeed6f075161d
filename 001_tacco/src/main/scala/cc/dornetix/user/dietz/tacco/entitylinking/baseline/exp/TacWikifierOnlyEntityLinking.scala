/*
 * Runs the wikifier-only entity linking baseline. The app builds the linker, then calls train,
 * predict and shutdown in that order, and finally prints the timer totals. Predict runs the
 * pipeline, writes the predictions, evaluates them and prints the result.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import cc.dornetix.user.dietz.tacco.entitylinking.TacPipelineHookup
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{WikifierOnlyEntityPipeline}
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.{PrintConfInfo, GlobalTimers}

class TacWikifierOnlyEntityLinking extends WikifierOnlyEntityPipeline with TacPipelineHookup {
  type PredictionEntryType = PredictEntry
  type PredictionsType = Seq[PredictEntry]

  // Runs once for each instance, so the configuration is printed as soon as the linker is
  // constructed.
  PrintConfInfo.print()

  // the wikifier-only baseline has nothing to train
  def train(): Unit = {

  }

  def predict(): Unit = {
    val fullpredictions: PredictionsType = predictPipeline()

    println(fullpredictions.seq)

    GlobalTimers("evaluate").continue
    // Output and evaluation use only the pairs taken from each entry, while the full entries stay
    // available for the optional ranking output.
    val predictions = fullpredictions.map(_.getPair)
    printPredictionOutput(predictions, ConfInfo.predictionOutput)
    if (ConfInfo.printRankDebug)
      rankingWriter(fullpredictions, ConfInfo.rankingOutput)
    val eval = new TacEntityLinkingEvaluation(this)
    val result = eval.evaluatePredictions(predictions)
    GlobalTimers("evaluate").break

    printMissingNlpInfo()
    println(result)
  }
}

object TacWikifierOnlyEntityLinkingApp {
  def main(args: Array[String]) {
    GlobalTimers("total").continue

    val linker = new TacWikifierOnlyEntityLinking()

    linker.train()
    linker.predict()

    // Shutdown comes after predict, so the linker is no longer used once it has been shut down.
    linker.shutdown()

    println(GlobalTimers.printTimerInfo())
  }
}
