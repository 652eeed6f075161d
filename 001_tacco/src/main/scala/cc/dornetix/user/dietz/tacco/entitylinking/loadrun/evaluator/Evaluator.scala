/*
 * Writes predictions and scores them against the ground truth that the implementing class
 * supplies. evaluate turns each full prediction into a pair and writes the pairs out. When rank
 * debugging is on, it also dumps every nil-aware ranking, then scores the pairs with
 * TacEntityLinkingEvaluation and prints the result. The "evaluate" timer covers every step except
 * that final print.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun.evaluator

import java.io.{File, FileWriter}

import cc.dornetix.user.dietz.tacco.GlobalTimers
import cc.dornetix.user.dietz.tacco.entitylinking.EntityLinkingGroundTruthHookup
import cc.dornetix.user.dietz.tacco.entitylinking.eval.{AbstractPredictionWriter, NilNumberGenerator, TacEntityLinkingEvaluation}
import cc.dornetix.user.dietz.tacco.entitylinking.loadrun.predictor.Predictor
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
  * Common evaluation trait that writes predictions and evaluates them against the ground truth.
  *
  */
trait Evaluator extends Predictor with AbstractPredictionWriter with NilNumberGenerator {

  /**
   * Supplies the rules that evaluate uses to judge each prediction.
   */
  def getGroundTruthHookup(): EntityLinkingGroundTruthHookup

  def rankingWriter(predictions: Seq[PredictEntry], outfilename: String): Unit = {
    val f = new File(outfilename)
    // An earlier ranking file is removed first, so the output holds only this run's rows.
    if (f.exists()) f.delete()
    val w = new FileWriter(f)

    for (pred <- predictions) {
      val q = pred.query
      for (score <- pred.fullScore().rankNil) {
        if(score != null) {
          val c = score.entity
          // Writes one space-separated row per ranked candidate: query id, comma-joined TAC ids,
          // rank score, nil flag, nil score and source.
          w.write(q.queryId + " " + c.tacIds.mkString(",") + " " + score.rankScore + " " + score.isNil + " " + score.nilScore + " " + c.source + "\n")
        } else {
          // Null ranking entries are only reported on stdout, not written.
          println("unknown: " + score)
        }
      }
    }

    w.flush()
    w.close()
  }

  def evaluate(fullpredictions: Seq[PredictEntry]): Unit = {
    GlobalTimers("evaluate").continue
    val predictions = fullpredictions.map(p => p.getPair)
    printPredictionOutput(predictions, ConfInfo.predictionOutput)
    // generate ranking output
    if(ConfInfo.printRankDebug) {
      rankingWriter(fullpredictions, ConfInfo.rankingOutput)
    }

    val tacEval = new TacEntityLinkingEvaluation(getGroundTruthHookup)
    val result = tacEval.evaluatePredictions2(predictions)
    GlobalTimers("evaluate").break

    println(result)
  }
}
