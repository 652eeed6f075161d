/*
 * Scores entity-linking predictions by accuracy, where each query is paired with an optional
 * predicted entity. A pair counts as correct only when an entity is present and the query name,
 * with spaces turned into underscores, equals its Wikipedia title ignoring case.
 * evaluatePredictions drops the third tuple element and wraps the fraction in EvalResults.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.eval

import cc.dornetix.user.dietz.tacco.data.{WikipediaEntity, WiliELQuery}

class WiliEntityLinkingEvaluation {
  case class EvalResults(allAcc: Double) {
    override def toString: String = "=================\nEvaluation Results\nAccuracy\nall:\t" + allAcc + "\n"
  }

  def isNilId(entityId: String): Boolean = entityId.toLowerCase.startsWith("nil")

  def isCorrect(q: WiliELQuery, maybeA: Option[WikipediaEntity]): Boolean = {
    if (maybeA.isDefined) {
      val a = maybeA.get
      val qname = q.name.replaceAll(" ", "_")
      val etitle = a.wikipediaTitle
      qname.equalsIgnoreCase(etitle)
    }
    else false
  }

  def fromPair[R](func: (WiliELQuery, Option[WikipediaEntity]) => R)(qa: (WiliELQuery, Option[WikipediaEntity])): R = {
    func(qa._1, qa._2)
  }

  def accuracy(predictions: Seq[(WiliELQuery, Option[WikipediaEntity])]): Double = {
    val numPredictions = predictions.length
    val truePredictions = predictions.count(fromPair(isCorrect))
    // An empty sequence gives 0.0 / 0, which is NaN in Double arithmetic.
    1.0 * truePredictions / numPredictions
  }

  def evaluatePredictions(predictions: Seq[(WiliELQuery, Option[WikipediaEntity], Option[String])]): EvalResults = {
    val allAcc = accuracy(predictions.map(p => (p._1, p._2)))

    new EvalResults(allAcc)
  }

}
