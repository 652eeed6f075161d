/*
 * Runs an entity-linking reranking experiment: loads mention-to-entity instances, trains a
 * Factorie-based reranker, and scores several rankers against a qrel file. Each evaluate method
 * follows the same pattern: print a header, produce ranked results with one ranker, then pass them
 * with the qrel path to GalagoEvaluator. Instances move from the SimpleRankUtil loaders into
 * training and then into the evaluators, so loading must come before training or evaluation.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.loadrun.evaluator.GalagoEvaluator
import cc.dornetix.user.dietz.tacco.entitylinking.prep.SerialCoMention
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo

object BasicMentionToEntityReRankingEvaluator {

  /**
   * The branches are chosen by the fixed values below, so as written only the training path runs;
   * enabling the test path means editing testSet here.
   */
  def main(args: Array[String]) {
    val trainSet = true
    val testSet = false

    val evaluate = true

    // Train the model
    if (trainSet) {
      val trainingInstances = loadTrainingInstances()
      trainModel(trainingInstances)

      // Generate results for the training set
      if (evaluate) {
        val qrelFile: String = "/usr/aubury/scratch2/user1/tac-kbp/data/qrels/tac_2009_2010_train.qrel"
        println("Training Evaluation: ")
        // The baseline is scored first so its figures print above the reranker's for the same qrel
        // file.
        evaluateBaseline(qrelFile, trainingInstances, false)
        evaluateFactorieTop1Model(qrelFile, trainingInstances)
      }
    }

    if (testSet) {
      val testInstances = loadTestInstances()

      if (evaluate) {
        val qrelFile: String = RedisInfo.elTestAnnoFile
        println("Testing Evaluation: ")
        evaluateBaseline(qrelFile, testInstances, false)
        // The test path scores the RankLib reranker, while the training path scores the Factorie
        // Top1 reranker.
        evaluateRankLibModel(qrelFile, testInstances)
      }
    }
  }

  def trainModel(trainingInstances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]) = {
    println("training model...")
    val rankTrainer: SimpleFactorieMentionToEntityReRanker = new SimpleFactorieMentionToEntityReRanker(trainingInstances)
    // Prints each instance's first ground-truth answer; head fails on an instance with no query
    // mentions.
    trainingInstances.map(i => println(i.queryMentions.head.groundTruthAnswer))
    // Mentions from all instances are flattened into one sequence for training.
    rankTrainer.trainRank(trainingInstances.flatMap(_.queryMentions), 500)

    rankTrainer.printWeights()
    rankTrainer.exportWeights(ConfInfo.modelDir)
    println("writing weights to: " + ConfInfo.modelDir)
  }

  def evaluateBaseline(qrelFile: String, instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]], tacOnlyResults: Boolean) = {
    println("*** Baseline Results: ")
    val baselineResults = GalagoOnlyRanker.evaluateBaseline(instances, tacOnlyResults, "./ltr/ranklib7.model")
    GalagoEvaluator.evaluate(qrelFile, baselineResults)
  }

  def evaluateFactorieModel(qrelFile: String, instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]) = {
    println("*** Factorie Results: ")
    val rerankedResults = BasicFactorieReranker.rerank(instances)
    GalagoEvaluator.evaluate(qrelFile, rerankedResults)
  }

  def evaluateFactorieTop1Model(qrelFile: String, instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]) = {
    println("*** Factorie Top1 Results: ")
    val rerankedResults = BasicFactorieTop1Reranker.rerank(instances)
    GalagoEvaluator.evaluate(qrelFile, rerankedResults)
  }

  def evaluateRankLibModel(qrelFile: String, instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]) = {
    println("*** RankLib Results: ")
    val modelFile1: String = "/usr/aubury/scratch1/user1/code/tacco/ltr/ranklib6.model"
    val rerankedResults = RankLibReranker.rerank(instances, false, modelFile1)
    GalagoEvaluator.evaluate(qrelFile, rerankedResults)
  }

  def loadTrainingInstances(): Seq[SerialCoMention[TacELQuery, WikipediaEntity]] = {
    // take(50) keeps at most the first 50 selected queries.
    val trainingQueries = SimpleRankUtil.selectTrainingQueries().take(50)
    val trainingInstances = SimpleRankUtil.loadXmlDataForQuerySet(trainingQueries, "_m2eOnly")
    // The count printed here is taken before filterQueriesForRanking runs, so it can exceed the
    // number returned.
    println("Total training instances: " + trainingInstances.size)
    SimpleRankUtil.filterQueriesForRanking(trainingInstances)
  }

  def loadTestInstances(): Seq[SerialCoMention[TacELQuery, WikipediaEntity]] = {
    // Unlike training, the test query set is not capped.
    val testQueries = SimpleRankUtil.selectTestQueries()
    val testInstances = SimpleRankUtil.loadXmlDataForQuerySet(testQueries, "_m2eOnly")
    println("Total test instances: " + testInstances.size)
    SimpleRankUtil.filterQueriesForRanking(testInstances)
  }
}
