/*
 * Turns each query into a prediction by fetching its candidate list and deciding, from the top
 * candidate alone, whether the query links to that entity or is NIL. Training and test queries go
 * through the same logic; only the query loader and the timer name differ. The top candidate is
 * kept as the link only when its source is "wiki". Each entry holds a thunk, so its scored full
 * ranking is built only when something calls it.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import cc.dornetix.user.dietz.tacco.GlobalTimers
import cc.dornetix.user.dietz.tacco.entitylinking.EntityLinkingPipeline
import cc.dornetix.user.dietz.tacco.util.ConfInfo

trait GalagoOnlyEntityPipeline extends EntityLinkingPipeline with RankingWriter {
  def trainPipeline(): PredictionsType = {
    // Timing here starts before the queries load, whereas predictPipeline starts its timer only
    // after loading.
    GlobalTimers("trainPipeline").continue
    val queries = loadTrainQueries

    def fullScored(isNil: Boolean, query: RawQuery, predictFullRank: Seq[RawEntity]): FullScoredNilRanking = {
      val fullRank = predictFullRank.map(w => (w, w.score))

      // Every ranked entity gets its query's nil flag and a final value of 0.0, in candidate-list
      // order.
      FullScoredNilRanking(query, fullRank.filter(_ != null).map(t => RankNilWithScore(t._1, t._2, isNil, 0.0)))
    }

    val dataResults = queries.map(q => {
      // retrieve all candidates
      val rawCands = findCandidateEntities(q, numCands = ConfInfo.maxCandidates)
      val candOpt = rawCands.headOption

      // With an empty candidate list the entry has no link, an empty NIL ranking and no cluster
      // id.
      if (candOpt == None) {
        System.err.println("Candidate List is empty for query " + q)
        PredictEntry(q, candOpt, () => fullScored(isNil = true, q, rawCands))
      } else if (candOpt.head.source == "wiki") {
        PredictEntry(q, candOpt, () => fullScored(isNil = false, q, rawCands))
      } else {
        // a top candidate from another source makes the query NIL, clustered by the candidate's title
        PredictEntry(q, None, () => fullScored(isNil = true, q, rawCands), nilClusterId = Some(candOpt.head.wikipediaTitle))
      }
    })
    GlobalTimers("trainPipeline").break
    dataResults.asInstanceOf[PredictionsType]
  }

  def predictPipeline(): PredictionsType = {
    val queries = loadTestQueries

    def fullScored(isNil: Boolean, query: RawQuery, predictFullRank: Seq[RawEntity]): FullScoredNilRanking = {
      val fullRank = predictFullRank.map(w => (w, w.score))

      FullScoredNilRanking(query, fullRank.filter(_ != null).map(t => RankNilWithScore(t._1, t._2, isNil, 0.0)))
    }

    GlobalTimers("predictPipeline").continue
    val dataResults = queries.map(q => {
      // retrieve all candidates
      val rawCands = findCandidateEntities(q, numCands = ConfInfo.maxCandidates)
      val candOpt = rawCands.headOption

      if (candOpt == None) {
        System.err.println("Candidate List is empty for query " + q)
        PredictEntry(q, candOpt, () => fullScored(isNil = true, q, rawCands))
      } else if (candOpt.head.source == "wiki") {
        PredictEntry(q, candOpt, () => fullScored(isNil = false, q, rawCands))
      } else {
        // a top candidate from another source makes the query NIL, clustered by the candidate's title
        PredictEntry(q, None, () => fullScored(isNil = true, q, rawCands), nilClusterId = Some(candOpt.head.wikipediaTitle))
      }
    })
    GlobalTimers("predictPipeline").break
    // The mapped entries are cast to PredictionsType, the same way trainPipeline returns them.
    dataResults.asInstanceOf[PredictionsType]
  }
}
