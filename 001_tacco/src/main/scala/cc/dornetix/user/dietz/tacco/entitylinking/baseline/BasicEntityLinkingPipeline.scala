/*
 * Links each query to a Wikipedia entity or to NIL in three stages: candidate retrieval, a feature
 * ranker that picks the best candidate, and a NIL decision on that pick. Training fits the ranker
 * or loads its weights, then builds NIL-labelled pairs. From those pairs it fits both nilPredict
 * and a separate logistic regression, which works on normalized feature vectors from translator.
 * It then sweeps NIL probability thresholds against the evaluation. Prediction repeats retrieval,
 * ranking and NIL labelling on test queries. Each pair's mutable label is set last and then read
 * to build PredictEntry results. Lazy full rankings are attached for later inspection.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import cc.dornetix.user.dietz.tacco.GlobalTimers
import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.TacPipelineHookup
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.QueryMention
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil.ConfigurableNilClassifyMain
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.ConfigurableFeatureRankingMain
import cc.dornetix.user.dietz.tacco.entitylinking.EntityLinkingPipeline
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.util.{FeatureVectorTranslator, ConfInfo}
import edu.umass.ciir.entitylinking.nil.LogisticRegressionNilClassifier

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Subclasses fix the concrete query and entity types and supply ranker and nilPredict. Candidate
 * lookup and truth checks come through the TacPipelineHookup side.
 */
abstract class BasicEntityLinkingPipeline extends EntityLinkingPipeline with TacPipelineHookup {

  type RawEntity <: WikipediaEntity
  type RawQuery <: TacELQuery

  val logitNilClassifier = new LogisticRegressionNilClassifier
  val translator = new FeatureVectorTranslator
  def ranker: ConfigurableFeatureRankingMain
  def nilPredict: ConfigurableNilClassifyMain
  /**
   * Built eagerly when the object is constructed. It is handed the candidate lookup, NIL test and
   * truth test of this pipeline, plus the candidate cap and the parallelism flag from ConfInfo.
   */
  val trainingSetSelector = new TrainingSetSelector[RawQuery, RawEntity](
    ConfInfo.maxCandidates,
    true,
    (query, numCands) => findCandidateEntities(query, numCands),
    isNilQuery,
    isTrueCandidate,
    ConfInfo.parallelProcessing
  )
  def selectTrainingSets(queries : Seq[RawQuery]) : TrainingSetSelector.TrainingSets = trainingSetSelector.selectTrainingSets(queries)

  /**
   * Writes the ranker first and then the NIL model into the same ConfInfo.modelDir. importWeights
   * reads them back in the same order.
   */
  def exportWeights(): Unit = {
    ranker.exportWeights(ConfInfo.modelDir)
    nilPredict.exportWeights(ConfInfo.modelDir)
  }

  def importWeights(): Unit = {
    ranker.importWeights(ConfInfo.modelDir)
    nilPredict.importWeights(ConfInfo.modelDir)
  }

  /**
    * Trains the ranker and the NIL classifier on the training queries.
    */
  override def trainPipeline(): PredictionsType = {
    GlobalTimers("trainPipeline").continue

    val queries: Seq[RawQuery] = loadTrainQueries
    val trainSets = selectTrainingSets(queries)
    val rankTrain = trainSets.rankTrain
    val predictRankForNil = trainSets.nilPredict

    GlobalTimers("trainRank").continue
    // Train the ranker, or load its weights
    println("## before trainRank. Frozen? " + ranker.RankingFeatureDimensionDomain.frozen)
    // With retraining off, importWeights loads the NIL weights as well as the ranker weights.
    if (ConfInfo.retrainModel)
      ranker.trainRank(rankTrain, 10)
    else
      importWeights()
    GlobalTimers("trainRank").break

    GlobalTimers("predictRank for NilTraining").continue
    // Predict the top ranked entity for each query of the NIL training set
    println("## before predictTopRank. Frozen? " + ranker.RankingFeatureDimensionDomain.frozen)
    ranker.printWeights
    ranker.predictTopRank(predictRankForNil, 10)
    GlobalTimers("predictRank for NilTraining").break
    println("## after predictTopRank. Frozen? " + ranker.RankingFeatureDimensionDomain.frozen)
    // After training, the ranking feature domain is frozen, so feature dimensions stay fixed for
    // every later prediction.
    if (!ranker.RankingFeatureDimensionDomain.frozen) {
      println("ranker.RankingFeatureDimensionDomain is not frozen after training. Freezing manually.")
      ranker.RankingFeatureDimensionDomain.freeze()
    }

    val nilTrain = ListBuffer[MentionEntityPairs.NilLabeledPair]()
    // collect NIL training pairs from the top candidate of each ranking training query
    for (query <- rankTrain) {
      var found = false
      // Only the top candidate (the best retrieval score: the list is rotated) becomes a NIL example;
      // a query with no candidates adds no pair here but still gets the ground-truth pair below.
      val topN = query.candidateEntities.sortBy(c => -c.data.asInstanceOf[RawEntity].score).take(1)
      // A correct top candidate gives one non-NIL pair. A wrong one gives a NIL pair for that
      // candidate, plus the ground-truth pair labelled non-NIL by the check below. A ranking query
      // therefore adds one or two examples.
      topN.map(x => {
        val trueCand = isTrueCandidate(query.data.asInstanceOf[RawQuery], x.data.asInstanceOf[RawEntity])
        if (trueCand) {
          nilTrain += new MentionEntityPairs.NilLabeledPair(query, x, Some(false))
          found = true
        } else {
          nilTrain += new MentionEntityPairs.NilLabeledPair(query, x, Some(true))
        }
      })
      if (!found) {
        nilTrain += new MentionEntityPairs.NilLabeledPair(query, query.groundTruthAnswer, Some(false))
      }
    }
    // Every predicted answer for the held-out NIL training queries is added as a NIL example,
    // whatever its truth.
    for (query <- predictRankForNil) {
      nilTrain += new MentionEntityPairs.NilLabeledPair(query, query.predictedAnswer, Some(true))
    }

    GlobalTimers("trainNil").continue;
    // Train nil classifier
    {
      // The first partition holds the NIL-labelled (true) pairs and the second the non-NIL ones.
      // Its counts are only printed.
      val sets = nilTrain.partition(_.label.target.categoryValue)
      println("training NIL from " + nilTrain.length + " examples. pos: " + sets._1.length + " neg: " + sets._2.length)

      if (ConfInfo.retrainModel) {
        nilPredict.trainClassify(nilTrain, 10)
        nilPredict.printWeights
      }
      else
        importWeights()

      // Each feature vector is memoized under the key (query, answer, all candidate data), so
      // predictNilWithThreshold later reuses the same vectors. The label .get holds because every
      // pair built above carries Some label.
      for (r <- nilTrain) {
        val mapped = r.query.candidateEntities.map(_.data)
        val featureVector = nilPredict.featureMemoMap.getOrCreate((r.query.data, r.answer.data, mapped))
        translator.translate(nilPredict.ClassifyFeatureDimensionDomain, featureVector, r.trueLabelOption.get)
      }

      // Normalization must run after all vectors are added and before training. The logistic model
      // only sees vectors that translator has normalized.
      translator.normalizeVector(nilPredict.ClassifyFeatureDimensionDomain)
      logitNilClassifier.train(translator.normalized, translator.labels)
      GlobalTimers("trainNil").break
    }
    GlobalTimers("trainPipeline").break


    ranker.printWeights
    // Weights are exported even when they were just imported, so modelDir always ends with the
    // weights used here.
    exportWeights()
    println("## end of training. Frozen? " + ranker.RankingFeatureDimensionDomain.frozen)
    var bestResults : PredictionsType = null.asInstanceOf[PredictionsType]
    var bestThreshold = 0.0
    var bestAccuracy = -1.0
    // Thresholds run 0.0, 0.02, ..., 1.0 (51 passes; t = 34 gives 0.34); each pass relabels
    // nilTrain in place, so the first threshold of the highest accuracy is applied again last.
    for (t <- 0 to 100 by 2) {
      println("EVALUATING THREHOLD: " + t)
      // The sweep scores predictions on the training pairs themselves. A strict > keeps the lowest
      // threshold among ties.
      val result = predictNilWithThreshold(nilTrain,  t.toDouble / 100)

      val eval = new TacEntityLinkingEvaluation(this)
      val initial = for (p <- result) yield p.getPair
      val evaluationResults = eval.evaluatePredictions(initial)
      println(evaluationResults)
      if (evaluationResults.accOnAll > bestAccuracy) {
        bestAccuracy = evaluationResults.accOnAll
        bestThreshold = t.toDouble / 100
      }
    }
    bestResults = predictNilWithThreshold(nilTrain, bestThreshold)

    bestResults
  }

  /**
   * Overwrites the label of every pair in nilTrain, so callers see the relabelled pairs
   * afterwards. Index 0 of the classifier output is the non-NIL probability and index 1 the NIL
   * probability. With a strict >, a pair at threshold 0.34 with nilProb 0.40 becomes NIL, while
   * one with nilProb 0.34 stays linked.
   */
  def predictNilWithThreshold(nilTrain: Seq[MentionEntityPairs.NilLabeledPair], threshold : Double) : PredictionsType = {
    // Label each pair as NIL when the classifier's NIL probability exceeds the threshold
    for (r <- nilTrain) {
      val mapped = r.query.candidateEntities.map(_.data)
      val featureVector = nilPredict.featureMemoMap.getOrCreate((r.query.data, r.answer.data, mapped))

      val queryId: String = r.query.string
      val result = logitNilClassifier.predict(translator.translateVector(nilPredict.ClassifyFeatureDimensionDomain, featureVector), queryId)
      val nonNilProb = result(0)
      val nilProb = result(1)

      if (nilProb > threshold)
        r.label = new MentionEntityPairs.BinaryLabel(true, r)
      else
        r.label = new MentionEntityPairs.BinaryLabel(false, r)

    }

    // Builds a one-entry ranking from the first candidate of the query, scored by its retrieval
    // score, with a NIL score of 0.0. It only runs when the closure in a PredictEntry is invoked.
    def fullScored(r : MentionEntityPairs.NilLabeledPair, query: RawQuery) = {
      val answer: RawEntity = r.query.candidateEntities.head.data.asInstanceOf[RawEntity]
      FullScoredNilRanking(query,
        (List(
            RankNilWithScore(answer, answer.score, r.label.categoryValue, 0.0)
        )))
    }

    // A NIL label yields no entity. A linked answer whose source is "wiki" is returned as the
    // entity.
    val dataResultsFound = for (r <- nilTrain) yield {
      val rquery: RawQuery = r.query.data.asInstanceOf[RawQuery]
      if (r.label.categoryValue)
        PredictEntry(rquery, None, () => fullScored(r, rquery))
      else {
        val predictedEntity: RawEntity = r.answer.data.asInstanceOf[RawEntity]
        if (predictedEntity.source == "wiki")
          PredictEntry(rquery, Some(predictedEntity), () => fullScored(r, rquery))
        else
        // a non-Wikipedia answer is reported as NIL, clustered by its title
          PredictEntry(rquery, None, () => fullScored(r, rquery), Some(predictedEntity.wikipediaTitle))
      }
    }
    // The ListBuffer is cast to PredictionsType rather than converted.
    dataResultsFound.asInstanceOf[PredictionsType]
  }

  /**
    * Predicts the results on the test queries.
    */
  override def predictPipeline(): PredictionsType = {
    GlobalTimers("predictPipeline").continue

    // Step 1: Collect candidates
    val queries = loadTestQueries

    // one list for the queries with candidates, one for the queries for which we didn't find candidates
    val noCandQueries = mutable.ListBuffer[RawQuery]()
    val rankPredict = mutable.ListBuffer[QueryMention]()
    for (q <- queries) {
      // Candidates are shuffled before ranking, as in training selection, so the candidate order
      // does not leak into the ranker.
      val foundCands = findCandidateEntities(q, ConfInfo.maxCandidates)
      val rawCands = TrainingSetSelector.shuffleSeq(foundCands)
      val cands = for (c <- rawCands) yield new MentionEntityPairs.CandEntity(c.toString, c)
      // A query with no candidates skips ranking and NIL classification. It is appended at the end
      // as a NIL result with an empty ranking.
      if(cands.isEmpty){
        // there are no candidate entities for this query
        noCandQueries += q
      } else {
        rankPredict += new MentionEntityPairs.QueryMention(q.toString, q, None, cands)
      }
    }
    if(!noCandQueries.isEmpty){
      println("warning: no candidates found for queries: " + noCandQueries.mkString("\n", "\n", "\n"))
    }


    GlobalTimers("predictRank").continue
    // Step 2: Assign a score to each candidate
    val rankResults = ranker.predictTopRank(rankPredict, 10)
    // write ranking results
    for (r <- rankResults) {
      println(r.data + " -> " + r.answerRef.dst)
    }
    GlobalTimers("predictRank").break

    val predictNil = ListBuffer[MentionEntityPairs.NilLabeledPair]()
    for (q <- rankResults){
      // Each ranked query is paired with its predicted answer and no gold label.
      predictNil += new MentionEntityPairs.NilLabeledPair(q, q.predictedAnswer, None)
    }

    GlobalTimers("predictNil").continue
    // Step 3: Prediction for each entity whether it is NIL.
    val nilResults = nilPredict.predictClassify(predictNil, 10)
    GlobalTimers("predictNil").break

    // Step 3a: Evaluate each NIL threshold
    var bestResults : PredictionsType = null.asInstanceOf[PredictionsType]
    // Each pass relabels predictNil in place. The labels left by the sweep are overwritten by the
    // probability comparison that follows.
    for (t <- 0 to 100 by 2) {
      println("EVALUATING THREHOLD: " + t)
      val result = predictNilWithThreshold(predictNil,  t.toDouble / 100)

      val eval = new TacEntityLinkingEvaluation(this)
      val initial = for (p <- result) yield p.getPair
      val evaluationResults = eval.evaluatePredictions(initial)
      println(evaluationResults)
      bestResults = result
    }

    // Label each pair as NIL when the classifier finds NIL more likely than non-NIL
    for (r <- predictNil) {
      println(r.toString)
      val mapped = r.query.candidateEntities.map(_.data)
      val featureVector = nilPredict.featureMemoMap.getOrCreate((r.query.data, r.answer.data, mapped))

      val queryId: String = r.query.string
      val result = logitNilClassifier.predict(translator.translateVector(nilPredict.ClassifyFeatureDimensionDomain, featureVector), queryId)
      val nonNilProb = result(0)
      val nilProb = result(1)

      // This is a fixed 0.5 decision. For example, with probabilities (0.45, 0.55) the pair
      // becomes NIL.
      if (nilProb > nonNilProb){
        println("assigning label: " + r.query + "val: " + true)
        r.label = new MentionEntityPairs.BinaryLabel(true, r)
      } else {
        r.label = new MentionEntityPairs.BinaryLabel(false, r)
        println("assigning label: " + r.query + "val: " + false)
      }
    }

    // Recomputed lazily per query. It reranks all candidates, then scores each candidate as a NIL
    // pair and zips ranker scores with NIL flags and scores in candidate order.
    def fullScoredRanking(r : MentionEntityPairs.NilLabeledPair) = {
      val query = r.query
      val predictFullRank = ranker.predictFullRank(r.query)
      val fullRank = predictFullRank.map(scoredEntity => (scoredEntity._1.data.asInstanceOf[RawEntity], scoredEntity._2))
      val predictNil2 = ListBuffer[MentionEntityPairs.NilLabeledPair]()
      for (a <- predictFullRank.map(_._1)) {
        predictNil2 += new MentionEntityPairs.NilLabeledPair(query, a, None)
      }
      val nilResults2 = nilPredict.predictScoredClassify(predictNil2, 100)
      val ranking = for (((entity, score), (flag, nilScore)) <- fullRank.zip(nilResults2)) yield {
        RankNilWithScore(entity, score, flag, nilScore)
      }
      FullScoredNilRanking(query.data.asInstanceOf[RawQuery], ranking)
    }

    // The labels read here are those on the pairs returned by nilPredict.predictClassify. A
    // non-Wikipedia answer again becomes NIL, clustered by its Wikipedia title.
    val dataResultsFound = for (r <- nilResults) yield {
      val predictedEntity: RawEntity = r.answer.data.asInstanceOf[RawEntity]
      println("predictedEntity for " + r.answer.data + ": " + predictedEntity)
      val rquery: RawQuery = r.query.data.asInstanceOf[RawQuery]
      if (r.label.categoryValue)
        PredictEntry(rquery, None, () => fullScoredRanking(r))
      else if (predictedEntity.source == "wiki")
        PredictEntry(rquery, Some(predictedEntity), () => fullScoredRanking(r))
      else
      // a non-Wikipedia answer is reported as NIL, clustered by its title
        PredictEntry(rquery, None, () => fullScoredRanking(r), Some(predictedEntity.wikipediaTitle))
    }

    val dataResultsNoCands =
      for (query <- noCandQueries) yield PredictEntry(query, None, () => FullScoredNilRanking(query, Seq()))
    // Queries with candidates come first in the results, followed by queries with no candidates.
    val dataResults = dataResultsFound ++ dataResultsNoCands

    GlobalTimers("predictPipeline").break
    dataResults.asInstanceOf[PredictionsType]
  }
}
