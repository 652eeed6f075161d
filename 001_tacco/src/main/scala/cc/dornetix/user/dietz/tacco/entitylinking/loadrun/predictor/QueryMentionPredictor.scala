/*
 * Turns ranked query mentions into one prediction entry per mention. A predicted candidate whose
 * source is "wiki" becomes the linked entity. Any other predicted candidate, or an empty candidate
 * list, becomes a NIL prediction. Implementers supply scoreAllCands, which runs only when an
 * entry's fullScore thunk is invoked.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun.predictor

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._

trait QueryMentionPredictor extends Predictor {

  def scoreAllCands(query: QueryMention): Seq[(CandEntity, Double)]

  def convertRankPrediction(rankResults: Seq[QueryMention], noCandQueries: Seq[RawQuery]): PredictionsType = {
    for (qm <- rankResults) yield {
      val query = qm.data.asInstanceOf[RawQuery]

      val candPred = qm.predictedAnswer
      // Lazy, so the cast runs only in the non-empty branch below.
      lazy val ePred = candPred.data.asInstanceOf[RawEntity]

      // Rescores every candidate on each call, giving all of them the same NIL flag and 0.0 as the
      // final field.
      def fullScored(predictAsNil: Boolean) = FullScoredNilRanking(query, for (
        (ce, score) <- scoreAllCands(qm)
      ) yield {
        val rawEntity = ce.data.asInstanceOf[RawEntity]
        RankNilWithScore(rawEntity, score, predictAsNil, 0.0)
      })

      if (qm.candidateEntities.isEmpty) {
        System.err.println("Candidate List is empty for query " + query)
        PredictEntry(query, entity = None, fullScore = () => fullScored(true))
      } else {
        // An entity from "wiki" is the link. Any other source yields NIL, with the entity's title
        // as the cluster id.
        if (ePred.source == "wiki") {
          PredictEntry(query, entity = Some(ePred), fullScore = () => fullScored(false))
        } else {
          // entities from other sources are predicted as NIL, clustered by their title
          PredictEntry(query, entity = None, nilClusterId = Some(ePred.wikipediaTitle), fullScore = () => fullScored(true))
        }
      }
    }
  }
}
