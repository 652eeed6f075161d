package cc.dornetix.user.dietz.tacco.entitylinking.loadrun.evaluator

import org.lemurproject.galago.core.retrieval.ScoredDocument

import scala.collection.mutable
import scala.io.Source

/**
 * Evaluates rankings against TREC relevance judgments.
 */
object GalagoEvaluator {

  /**
   * qrelFile has lines "query id, iteration, document name, relevance" (white space between). Over
   * the queries that have a relevant document, it prints the share whose first document (by rank)
   * is relevant (P@1, top-1 accuracy) and the mean reciprocal rank of the first relevant one. Queries
   * without a relevant document (NIL queries) are only counted.
   */
  def evaluate(qrelFile: String, results: mutable.HashMap[String, Array[ScoredDocument]]): Map[String, Double] = {
    val source = Source.fromFile(qrelFile)
    val judgments = try source.getLines().map(_.trim.split("\\s+")).filter(c => c.length >= 4 && c(3).toInt > 0).toList finally source.close()
    val relevant = judgments.groupBy(_(0)).map { case (qid, lines) => qid -> lines.map(_(2)).toSet }
    val (judged, unjudged) = results.toSeq.partition(r => relevant.contains(r._1))
    val firstRelevant = for ((qid, docs) <- judged) yield docs.sortBy(_.rank).indexWhere(d => relevant(qid)(d.documentName)) + 1
    val eval = Map(
      "queries" -> judged.size.toDouble,
      "nilQueries" -> unjudged.size.toDouble,
      "P1" -> firstRelevant.count(_ == 1).toDouble / judged.size,
      "MRR" -> firstRelevant.filter(_ > 0).map(1.0 / _).sum / judged.size)
    println(Seq("queries", "nilQueries", "P1", "MRR").map(k => k + "\t" + eval(k)).mkString("\n"))
    eval
  }
}
