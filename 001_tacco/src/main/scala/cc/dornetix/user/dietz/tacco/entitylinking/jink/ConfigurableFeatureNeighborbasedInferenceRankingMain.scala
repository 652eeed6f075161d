/*
 * Ranks query mentions by inference alone with default weights: tempered inference over query
 * pairs refines random starting answers, and each query's candidates can be ranked by score.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink

import cc.factorie.DiffList
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, QueryMention}

class ConfigurableFeatureNeighborbasedInferenceRankingMain(val precomputeFeatures: Boolean = false) extends ConfigurableFeatureNeighborRanking with EntityNeighborbasedInferenceRankStdModel {
  override def predictTopRank(testQueries: Seq[QueryMention], numIters: Int) = {
    fillEntity2EntityDomain(NeighborLinkingFeatureDimensionDomain, () => Seq())

    linkModelTemplate.useDefaultWeights()

    testQueries.foreach(q => assert(!q.candidateEntities.isEmpty, "Empty set of candidates for query " + q))
    testQueries.foreach(_.answerRef.setRandomly()(null))

    val pairRefs = queryPairs(testQueries)
    temperedInference(testQueries.map(_.answerRef), numIters, pairRefs, predictor, pairPredictor)

    testQueries
  }

  override def predictFullRank(query: QueryMention): Seq[(CandEntity, Double)] = {
    val candWithScore: Seq[(CandEntity, Double)] = query.candidateEntities.map(cand => {
      // score each candidate by the model change of assigning it to the query
      val dl = new DiffList
      query.answerRef.setDst(cand)(dl)
      // scoreAndUndo returns the score change and restores the prior answer, so every candidate is
      // scored from the same state; sorting by negated score puts 1.5 before 0.2.
      val score = dl.scoreAndUndo(model)
      (cand, score)
    })

    candWithScore.sortBy(-_._2)
  }
}
