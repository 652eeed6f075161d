/*
 * Trains and applies a ranking model that links query mentions to candidate entities while also
 * scoring pairs of co-mentioned queries. trainRank fills both feature domains, starts each query
 * at its target answer, or at a random one for nuisance queries, and learns by tempered inference.
 * predictTopRank instead starts from random answers and infers with the predictor.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink

import cc.factorie.DiffList
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, QueryMention}

class ConfigurableFeatureNeighborbasedRankingMain(val precomputeFeatures: Boolean = false) extends ConfigurableFeatureNeighborRanking with EntityNeighborbasedRankStdModel {
  override def trainRank(allqueries: Seq[QueryMention], numIters: Int) {
    println("ConfigurableFeatureNeighborbasedRankingMain trainRank")
    // Diagnostic only: prints each group of queries that share the same comentions, with their
    // candidate counts.
    allqueries.groupBy(_.comentions).foreach {
      case (set, queries) =>
        println("comention " + set.size + "  " + queries.map(q => q.string + " (cands=" + q.candidateEntities.length + ")").mkString(", "))
    }

    val qePairs = allqueries.flatMap(q => q.candidateEntities.map((q, _)))
    fillMention2EntityDomain(RankingFeatureDimensionDomain, qePairs)

    fillEntity2EntityDomain(NeighborLinkingFeatureDimensionDomain, () => Seq())

    allqueries.foreach(q => assert(!q.candidateEntities.isEmpty, "Empty set of candidates for query " + q))
    // Passing null as the diff list applies the change without recording it for undo.
    allqueries.foreach(q => if (q.isNuissance) q.answerRef.setRandomly()(null) else q.answerRef.setToTarget()(null))

    println("Done intializing, starting to train! ")

    val trainqueries = allqueries
    val trainLabels = trainqueries.map(_.answerRef)
    println("Number of training queries " + trainqueries.length)

    val pairRefs = queryPairs(trainqueries)
    temperedInference(trainLabels, numIters, pairRefs, learner, pairLearner)
    println("Ranking: learner.predictedScore = " + learner.predictedScore)
    println("Ranking: learner.targetScore = " + learner.targetScore)
    println("Ranking: objective.aveScore(trainlabels) = " + objective.aveScore(trainLabels))
  }

  override def predictTopRank(testQueries: Seq[QueryMention], numIters: Int) = {
    fillEntity2EntityDomain(NeighborLinkingFeatureDimensionDomain, () => Seq())

    testQueries.foreach(_.answerRef.setRandomly()(null))
    val comentionSets = testQueries.map(_.comentions).distinct
    // Links neighbours within each distinct comention collection: for a, b, c the windows give (a,
    // b) and (b, c), while a one-element collection gives a single one-element group.
    val pairQueries = comentionSets.flatMap(_.sliding(2).map(pairSet => pairSet.map(_.answerRef).toSeq))
    temperedInference(testQueries.map(_.answerRef), numIters, pairQueries, predictor, pairPredictor)
    testQueries
  }

  override def predictFullRank(query: QueryMention): Seq[(CandEntity, Double)] = {
    val candWithScore = query.candidateEntities.map(cand => {
      // score each candidate by the model change of assigning it to the query
      val dl = new DiffList
      query.answerRef.setDst(cand)(dl)
      // Each candidate is scored from the same state, since its change is undone before the next.
      val score = dl.scoreAndUndo(model)
      (cand, score)
    })

    candWithScore.sortBy(-_._2)
  }
}
