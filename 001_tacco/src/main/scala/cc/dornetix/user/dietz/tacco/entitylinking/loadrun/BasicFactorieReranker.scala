/*
 * Reranks entity-linking candidates for each co-mention instance with a
 * SimpleFactorieMentionToEntityReRanker, returning a map from mention string to ScoredDocument
 * arrays. The full variant keeps every predicted candidate; the top-1 variant keeps only the
 * predicted answer, at rank 1 with score 0.0.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.data.{WikipediaEntity, TacELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.prep.SerialCoMention
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.lemurproject.galago.core.retrieval.ScoredDocument

import scala.collection.mutable

object BasicFactorieReranker {

  def rerank(instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]): mutable.HashMap[String, Array[ScoredDocument]] = {

    val rankingModel = new SimpleFactorieMentionToEntityReRanker(instances)
    rankingModel.importWeights(ConfInfo.modelDir)

    val resultMap = new mutable.HashMap[String, Array[ScoredDocument]]()

    for (q <- instances) {

      // Only the first query mention is scored; an empty mention list makes head throw.
      val predictions = rankingModel.predictFullRank(q.queryMentions.head)

      val pWithRank = predictions.zipWithIndex

      val scoredDocuments = new mutable.ListBuffer[ScoredDocument]
      for (((cand, prob), rank) <- pWithRank) {
        // negated so that the most probable candidate sorts first
        scoredDocuments += new ScoredDocument(cand.string, rank + 1,
          -prob
        )
      }

      // Ascending sort on the negated probability, with the old rank as tie-break: probabilities
      // 0.2 and 0.7 give scores -0.2 and -0.7, so the 0.7 candidate gets rank 1.
      val sorted = scoredDocuments.sortBy(d => (d.score,d.rank))
      val sortwidx = sorted.zipWithIndex
      sortwidx.filter(_ != null).foreach(t => {
        // Ranks change on the shared objects, so the stored array keeps prediction order but
        // carries the new ranks.
        t._1.rank = t._2 + 1
      })

      // A repeated mention string overwrites the earlier entry.
      resultMap += q.queryMentions.head.string -> scoredDocuments.toArray[ScoredDocument]


    }

    resultMap
  }
}

object BasicFactorieTop1Reranker {

  def rerank(instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]): mutable.HashMap[String, Array[ScoredDocument]] = {

    val rankingModel = new SimpleFactorieMentionToEntityReRanker(instances)
    rankingModel.importWeights(ConfInfo.modelDir)

    val resultMap = new mutable.HashMap[String, Array[ScoredDocument]]()

    for (q <- instances) {

      // Fails the whole run if every mention is a nuisance.
      val challengeMention = q.queryMentions.find(! _.isNuissance).getOrElse(throw new Error("Can't find any challenge mentions in " + q))
      val prediction = rankingModel.predictTopRank(Seq(challengeMention),200).head

      val scoredDocuments = new mutable.ListBuffer[ScoredDocument]

        scoredDocuments += new ScoredDocument(prediction.predictedAnswer.string, 1,
          0.0
        )

      resultMap += { challengeMention.string -> scoredDocuments.toArray[ScoredDocument]}

    }

    resultMap
  }
}
