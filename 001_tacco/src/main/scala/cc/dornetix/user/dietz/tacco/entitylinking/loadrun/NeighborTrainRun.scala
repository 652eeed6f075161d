/*
 * Trains a neighborhood-based entity-linking ranker on one part of the scanned documents and
 * evaluates it on the rest. The trait registers every feature key in two dimension domains, gives
 * each query a starting answer, then runs tempered inference over single answers and query pairs
 * with two learners. The main object splits the document ids, optionally retrains and exports the
 * weights, then imports them from the same directory for prediction.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.entitylinking.jink.NeighborhoodLinkingModel

trait NeighborTrainRun extends NeighborhoodLinkingModel with NeighborLoadrun {

  def loadE2eDomain() {
    // Collecting keys into a set first means each distinct key is indexed only once.
    val e2eDomainSet = e2eFeatures.values.flatMap(m => m.keys).toSet
    for (key <- e2eDomainSet)
      NeighborLinkingFeatureDimensionDomain.index(key)
  }

  def loadM2eDomain() {
    val m2eDomainSet = m2eFeatures.values.flatMap(m => m.keys).toSet
    for (key <- m2eDomainSet)
      RankingFeatureDimensionDomain.index(key)
  }

  def trainRank(numIters: Int) {
    println("ConfigurableFeatureNeighborbasedRankingMain trainRank")
    val allqueries = scms.flatMap(m => m.queryMentions)
    outputStatistics

    loadE2eDomain()
    loadM2eDomain()

    // Aborts training if any query has no candidates, before any answer is set.
    allqueries.foreach(q => assert(!q.candidateEntities.isEmpty, "Empty set of candidates for query " + q))

    // Nuisance queries start from a random candidate, all others from their gold target.
    allqueries.foreach(q => if (q.isNuissance) q.answerRef.setRandomly()(null) else q.answerRef.setToTarget()(null))
    println("Done intializing, starting to train! ")
    val singleRefs = allqueries.map(q => q.answerRef)

    println("Number of training queries " + allqueries.length)
    val pairRefs = queryPairs(allqueries)

    temperedInference(singleRefs, numIters, pairRefs, learner, pairLearner)

    println("Ranking: learner.predictedScore = " + learner.predictedScore)
    println("Ranking: learner.targetScore = " + learner.targetScore)
    println("Ranking: objective.aveScore(trainlabels) = " + objective.aveScore(singleRefs))
  }
}

object NeighborLoadrunMain {
  def main(args: Array[String]) {
    val docids = NeighborLoadrun.scan("wiki")
    // With 10 document ids, round(7.5) gives 8 for training and 2 for testing.
    val (trainDocids, testDocids) = docids.splitAt(math.round(0.75 * docids.length).toInt)

    if (ConfInfo.retrainModel) {
      val trainScms = trainDocids.map(NeighborLoadrun.load(_))
      val Run = new NeighborTrainRun {
        def scms = trainScms
      }
      Run.trainRank(100)
      Run.printWeights
      Run.exportWeights(ConfInfo.modelDir)
    }

    val testScms = testDocids.map(NeighborLoadrun.load(_))
    val Pred = new NeighborPredictRun {
      def scms = testScms
    }
    // Weights are always read from the model directory, so with retraining off they must already
    // be there.
    Pred.importWeights(ConfInfo.modelDir)
    Pred.predictAndEval(20)
  }
}
