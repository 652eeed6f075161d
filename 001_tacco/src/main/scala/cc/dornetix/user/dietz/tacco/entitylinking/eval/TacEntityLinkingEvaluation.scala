/*
 * Scores entity-linking predictions against ground truth supplied by the hookup. It reports
 * accuracy over all queries, over non-nil and nil queries separately, and agreement on nil-ness.
 * It can also write a per-query tab-separated report. evaluatePredictions feeds query subsets,
 * split by the hookup's nil test, to accuracy and nilAccuracy. printExampleEval casts queries and
 * answers to ELQuery and WikipediaEntity, so it needs a hookup using those raw types.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.eval

import cc.dornetix.user.dietz.tacco.data.{ELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.EntityLinkingGroundTruthHookup

import java.io.{File, FileWriter}

class TacEntityLinkingEvaluation[T <: EntityLinkingGroundTruthHookup](val hookup: T) {

  type RawQuery = hookup.RawQuery
  type RawEntity = hookup.RawEntity

  case class EvalResults(accOnAll: Double, accOnNonNil: Double, accOnNil: Double, nilAcc: Double) {
    override def toString: String = {
      "=================\n" +
        "Evaluation Results\n" +
        "Accuracy\n" +
        "all:\t" + accOnAll + "\n" +
        "non-Nil:\t" + accOnNonNil + "\n" +
        "Nil:\t" + accOnNil + "\n" +
        "Nil-accuracy:\t" + nilAcc
    }
  }

  def accuracy(predictions: Seq[(RawQuery, Option[RawEntity])]): Double = {
    val numPredictions = predictions.length
    val truePredictions = predictions.count(qa => hookup.isCorrect(qa._1, qa._2))
    // Multiplying by 1.0 forces floating division, so 3 correct of 4 gives 0.75. An empty
    // sequence, such as a subset with no nil queries, gives NaN.
    1.0 * truePredictions / numPredictions
  }

  def nilAccuracy(predictions: Seq[(RawQuery, Option[RawEntity])]): Double = {
    val numPredictions = predictions.length
    val truePredictions = predictions.count(qa => isNilMatch(qa))
    1.0 * truePredictions / numPredictions
  }

  def isCorrect(q: RawQuery, a: Option[RawEntity]): Boolean = {
    hookup.isCorrect(q, a)
  }

  def isNil(q: RawQuery): Boolean = {
    hookup.isNilQuery(q)
  }

  def isNilMatch(qa: (RawQuery, Option[RawEntity])): Boolean = {
    // A pair matches when query and answer agree on being nil, whichever entity was chosen, so a
    // wrong non-nil answer to a non-nil query still matches.
    hookup.isNilQuery(qa._1) == hookup.isNilAnswer(qa._2)
  }

  def printExampleEval(predictions: Seq[(RawQuery, Option[RawEntity])], result: EvalResults, filename: String): Unit = {
    val f = new File(filename)
    // Deleting any existing file makes the report replace earlier output.
    if (f.exists()) f.delete()
    val w = new FileWriter(f)
    w.write("QueryId\tGround Truth\tPredict\tIsCorrect\tisNilMatch\n")
    for ((q, a) <- predictions) {
      val qu = q.asInstanceOf[ELQuery]
      val (aid, hasMultiTacIds) = a match {
        case None => ("NIL", false)
        case Some(an) => {
          val wikiEntity = an.asInstanceOf[WikipediaEntity]
          (wikiEntity.tacId, wikiEntity.tacIds.length > 1)
        }
      }

      // An entity with several TAC ids shows all of them, comma-joined, in the Predict column.
      if (hasMultiTacIds) {
        val tacIds = a.get.asInstanceOf[WikipediaEntity].tacIds.mkString(",")
        w.write(qu.queryId + "\t" + qu.groundTruthWikiTitle + "\t" + tacIds + "\t" + isCorrect(q, a) + "\t" + isNilMatch((q, a)) + "\n")
      } else
        w.write(qu.queryId + "\t" + qu.groundTruthWikiTitle + "\t" + aid + "\t" + isCorrect(q, a) + "\t" + isNilMatch((q, a)) + "\n")
    }

    w.write("\n\n")
    w.write(result.toString)
    w.write("\n")

    w.flush()
    w.close()
  }

  def evaluatePredictions2[RawQuery2, RawEntity2](predictionsFull: Seq[(RawQuery2, Option[RawEntity2], Option[String])]): EvalResults = {
    // Because of erasure this cast checks nothing at runtime.
    evaluatePredictions(predictionsFull.asInstanceOf[Seq[(RawQuery, Option[RawEntity], Option[String])]])
  }

  def evaluatePredictions(predictionsFull: Seq[(RawQuery, Option[RawEntity], Option[String])]): EvalResults = {
    val predictions = predictionsFull.map(p => (p._1, p._2))
    // accuracy
    val accOnAll = accuracy(predictions)
    val accOnNonNil = accuracy(predictions.filterNot(qa => isNil(qa._1)))
    val accOnNil = accuracy(predictions.filter(qa => isNil(qa._1)))
    val nilAcc = nilAccuracy(predictions)

    EvalResults(accOnAll, accOnNonNil, accOnNil, nilAcc)
  }
}
