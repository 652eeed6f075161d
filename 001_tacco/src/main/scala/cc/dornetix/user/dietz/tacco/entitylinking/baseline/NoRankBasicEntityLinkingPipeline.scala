/*
 * Links TAC entity queries to their top retrieved candidate and uses a logistic regression
 * classifier only to decide whether each link is NIL, so no candidate ranking is learned. The
 * training-set selector splits training queries into non-NIL and NIL sets, and both sets become
 * labeled (query, candidate) pairs whose features come from the nilPredict memo map. The
 * translator and logitNilClassifier are shared state, so trainPipeline has to run first: it fills
 * the translator's feature space and normalization and trains the classifier that
 * predictNilWithThreshold and predictPipeline then query. Each path ends by turning labeled pairs
 * into PredictEntry values, and NIL pairs carry no entity.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import cc.dornetix.user.dietz.tacco.GlobalTimers
import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{BinaryLabel, CandEntity, NilLabeledPair, QueryMention}
import cc.dornetix.user.dietz.tacco.entitylinking._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil.ConfigurableNilClassifyMain
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.util.{ConfInfo, FeatureVectorTranslator}
import edu.umass.ciir.entitylinking.nil.LogisticRegressionNilClassifier
import scala.collection.JavaConversions._

import scala.collection.mutable.ListBuffer
/**
 * The self type means this trait can only be mixed into a BasicTacPipelineHookup.
 */
trait NoRankBasicEntityLinkingPipeline extends EntityLinkingPipeline with TacPipelineHookup {
  this: BasicTacPipelineHookup =>
  type RawEntity <: WikipediaEntity
  type RawQuery <: TacELQuery

  def nilPredict: ConfigurableNilClassifyMain

  /**
   * Trained once in trainPipeline and afterwards read by predictNilWithThreshold and
   * predictPipeline, so prediction before training uses an untrained model.
   */
  val logitNilClassifier = new LogisticRegressionNilClassifier()
  /**
   * Collects the training vectors and gold labels in trainPipeline, and translateVector later maps
   * new feature vectors into the same dimension domain.
   */
  val translator = new FeatureVectorTranslator()

  /**
   * The selector's rankTrain and nilPredict sets are used as the non-NIL and NIL training queries.
   */
  val trainingSetSelector = new TrainingSetSelector[RawQuery, RawEntity](
    ConfInfo.maxCandidates, false,
    findCandidateEntities,
    isNilQuery,
    isTrueCandidate,
    ConfInfo.parallelProcessing)

  def selectTrainingSets(queries: Seq[RawQuery]) = trainingSetSelector.selectTrainingSets(queries)

  /**
   * Labels come straight from the gold true-candidate test, not from a classifier. A query with
   * three candidates whose second is true gives the labels NIL, non-NIL, NIL, which means three
   * entries for one query. NIL queries are not used here.
   */
  def initialResults(): PredictionsType = {
    val queries = loadTrainQueries()
    val trainSets = selectTrainingSets(queries)
    val nonNilQueries = trainSets.rankTrain
    trainSets.nilPredict
    GlobalTimers("trainNil").continue
    val nilTrain = ListBuffer[NilLabeledPair]()
    // the true candidate among the top three is labeled non-NIL, all others NIL
    nonNilQueries.foreach(query => {
      var found = false
      query.candidateEntities.take(3).map(x => {
        val trueCand = isTrueCandidate(query.data.asInstanceOf[RawQuery], x.data.asInstanceOf[RawEntity])
        if (trueCand) {
          nilTrain += new NilLabeledPair(query, x, Some(false))
          found = true
        } else {
          nilTrain += new NilLabeledPair(query, x, Some(true))
        }
      })
    })

    // Always ranks the query's head candidate, not r.answer, and passes the pair's label as the
    // NIL flag with 0.0 as the last score.
    def fullScored(r: NilLabeledPair, query: RawQuery): FullScoredNilRanking = {
      val answer = r.query.candidateEntities.head.data.asInstanceOf[RawEntity]
      val ranking = RankNilWithScore(answer, answer.score, r.label.categoryValue, 0.0)
      FullScoredNilRanking(query, List(ranking))
    }

    // A NIL label yields no entity. A non-NIL pair yields the entity only when its source is
    // "wiki"; for any other source it yields no entity and passes the Wikipedia title as the
    // fourth argument.
    def predictEntry(r: NilLabeledPair): PredictEntry = {
      val rquery = r.query.data.asInstanceOf[RawQuery]
      val label = r.label.categoryValue
      if (label) {
        PredictEntry(rquery, None, () => fullScored(r, rquery))
      } else {
        val rEntity = r.answer.data.asInstanceOf[RawEntity]
        val s = rEntity.source
        if (s == "wiki") {
          PredictEntry(rquery, Some(rEntity), () => fullScored(r, rquery))
        } else {
          PredictEntry(rquery, None, () => fullScored(r, rquery), Some(rEntity.wikipediaTitle))
        }
      }
    }
    val dataResultsFound = nilTrain.map(predictEntry)
    dataResultsFound.asInstanceOf[PredictionsType]
  }

  def trainPipeline(): PredictionsType = {
    GlobalTimers("trainPipeline").continue
    val queries = loadTrainQueries()
    val trainSets = selectTrainingSets(queries)
    val nonNilQueries = trainSets.rankTrain
    val nilQueries = trainSets.nilPredict

    GlobalTimers("trainNil").continue
    val nilTrain = ListBuffer[NilLabeledPair]()
    // Only the top candidate is paired. If it is wrong, the ground-truth answer is added as an
    // extra non-NIL pair, so a query whose top candidate misses gives two pairs: (top, NIL) and
    // (truth, non-NIL).
    nonNilQueries.foreach(query => {
      var found = false
      query.candidateEntities.take(1).map(x => {
        val trueCand = isTrueCandidate(query.data.asInstanceOf[RawQuery], x.data.asInstanceOf[RawEntity])
        if (trueCand) {
          nilTrain += new NilLabeledPair(query, x, Some(false))
          found = true
        } else {
          nilTrain += new NilLabeledPair(query, x, Some(true))
        }
      })
      if (!found) {
        nilTrain += new NilLabeledPair(query, query.groundTruthAnswer, Some(false))
      }
    })

    // A NIL query with no candidates contributes no example.
    nilQueries.foreach(query => {
      query.candidateEntities.take(1).map(x => {
        nilTrain += new NilLabeledPair(query, x, trueLabelOption = Some(true))
      })
    })

    // The first set holds the NIL-labeled examples, which the message reports as pos.
    val sets = nilTrain.partition(_.label.target.categoryValue)
    println("training NIL from " + nilTrain.length + " examples. pos: " + sets._1.length + " neg: " + sets._2.length)
    // When retraining, 10 is passed to trainClassify and the weights are exported to modelDir.
    // Otherwise, previously exported weights are read back from the same directory.
    if (ConfInfo.retrainModel) {
      nilPredict.trainClassify(nilTrain, 10)
      nilPredict.printWeights()
      exportWeights()
    } else {
      importWeights()
    }

    GlobalTimers("trainNil").break

    GlobalTimers("trainPipeline").break

    // Features are memoized on the triple of query, answer and the full candidate list.
    // trueLabelOption is Some for every pair built above.
    nilTrain.foreach(r => {
      val featureVector = nilPredict.featureMemoMap.getOrCreate(
        (r.query.data, r.answer.data, r.query.candidateEntities.map(_.data)))
      translator.translate(nilPredict.ClassifyFeatureDimensionDomain, featureVector, r.trueLabelOption.get)
    })
    // Normalization needs all vectors added first and has to happen before training, which reads
    // the normalized vectors and their labels.
    translator.normalizeVector(nilPredict.ClassifyFeatureDimensionDomain)
    logitNilClassifier.train(translator.normalized, translator.labels)

    // test thresholds
    nilPredict.predictClassify(nilTrain, 10)
    // Steps from 0 to 100 by 2 give 51 thresholds, 0.0 to 1.0 after dividing by 100.
    val thresholds = 0 to 100 by 2
    var bestResults: PredictionsType = null.asInstanceOf[PredictionsType]
    var bestThreshold = 0.0
    // Starting below zero lets the first threshold's accuracy win the strict comparison.
    var bestAccuracy = -1.0
    thresholds.foreach(t => {
      println("EVALUATING THREHOLD: " + t)
      val result: PredictionsType = predictNilWithThreshold(nilTrain, t / 100.0)
      val eval = new TacEntityLinkingEvaluation(this)
      val evaluationResults = eval.evaluatePredictions(result.map(_.getPair))
      println(evaluationResults)
      // the first threshold of the highest accuracy on all training pairs is kept
      if (evaluationResults.accOnAll > bestAccuracy) {
        bestAccuracy = evaluationResults.accOnAll
        bestThreshold = t / 100.0
      }
    })
    // Each sweep step relabelled the pairs in place, so the best threshold's labels are set again.
    bestResults = predictNilWithThreshold(nilTrain, bestThreshold)

    bestResults
  }

  def exportWeights() {
    nilPredict.exportWeights(ConfInfo.modelDir)
  }

  def importWeights() {
    nilPredict.importWeights(ConfInfo.modelDir)
  }

  /**
   * Overwrites each pair's label in place. A pair becomes NIL when its NIL probability is strictly
   * above the threshold, so a NIL probability of 0.45 is NIL at threshold 0.44 and non-NIL at
   * 0.46. At threshold 1.0, a probability of at most 1.0 never gives NIL.
   */
  def predictNilWithThreshold(nilTrain: Seq[NilLabeledPair], threshold: Double): PredictionsType = {
    def fullScored(r: NilLabeledPair, query: RawQuery): FullScoredNilRanking = {
      val answer = r.query.candidateEntities.head.data.asInstanceOf[RawEntity]
      val ranking = RankNilWithScore(
        answer,
        answer.score,
        r.label.categoryValue, 0.0)
      FullScoredNilRanking(query, List(ranking))
    }

    nilTrain.foreach(r => {
      val featureVector = nilPredict.featureMemoMap.getOrCreate(
        (r.query.data, r.answer.data, r.query.candidateEntities.map(_.data)))
      val queryId: String = r.query.string
      // The returned array holds the non-NIL probability at index 0 and the NIL probability at
      // index 1, and the query string is passed as its id.
      val result = logitNilClassifier.predict(translator.translateVector(nilPredict.ClassifyFeatureDimensionDomain, featureVector), queryId)
      val nonNilProb = result(0)
      val nilProb = result(1)
      if (nilProb > threshold) {
        r.label = new BinaryLabel(true, r)
      } else {
        r.label = new BinaryLabel(false, r)
      }
    })

    def predictEntry(r: NilLabeledPair): PredictEntry = {
      val rquery = r.query.data.asInstanceOf[RawQuery]
      val label = r.label.categoryValue
      if (label) {
        PredictEntry(rquery, None, () => fullScored(r, rquery))
      } else {
        val rEntity = r.answer.data.asInstanceOf[RawEntity]
        val s = rEntity.source
        if (s == "wiki") {
          PredictEntry(rquery, Some(rEntity), () => fullScored(r, rquery))
        } else {
          PredictEntry(rquery, None, () => fullScored(r, rquery), Some(rEntity.wikipediaTitle))
        }
      }
    }

    val dataResultsFound = nilTrain.map(predictEntry)
    dataResultsFound.asInstanceOf[PredictionsType]

  }

  /**
   * Runs on test queries and takes the first candidate found as the predicted answer.
   */
  def predictPipeline(): PredictionsType = {
    GlobalTimers("predictPipeline").continue
    val queries = loadTestQueries()

    val noCandQueries = ListBuffer[RawQuery]()
    val rankResult = ListBuffer[QueryMention]()
    queries.foreach(q => {
      val rawCands = findCandidateEntities(q, ConfInfo.maxCandidates)
      val cands = rawCands.map(c => new CandEntity(c.toString, c))
      // Queries without candidates bypass the classifier and are emitted at the end as NIL
      // entries.
      if (cands.isEmpty) noCandQueries += q
      else {
        val qmention = new QueryMention(q.toString, q, None, cands)
        // Pointing the answer reference at the head candidate is what lets predictedAnswer return
        // it when the pairs are built below.
        qmention.answerRef.setDst(cands.head)(null)
        rankResult += qmention
      }
    })

    if (noCandQueries.nonEmpty) println("warning: no candidates found for queries: " + noCandQueries.mkString("\n", "\n", "\n"))

    GlobalTimers("predictNil").continue
    val predictNil = ListBuffer[NilLabeledPair]()
    // The label option is None because gold labels are not used for test pairs.
    rankResult.foreach(q => predictNil += new NilLabeledPair(q, q.predictedAnswer, None))

    def fullScored(r: NilLabeledPair, query: RawQuery): FullScoredNilRanking = {
      val answer = r.query.candidateEntities.head.data.asInstanceOf[RawEntity]
      val ranking = RankNilWithScore(answer, answer.score, r.label.categoryValue, 0.0)
      FullScoredNilRanking(query, List(ranking))
    }
    // The final entries are built from the pairs this call returns, after the relabelling below.
    val nilResults = nilPredict.predictClassify(predictNil, 10)
    GlobalTimers("predictNil").break

    // Each threshold is evaluated on the test pairs and printed, and each call relabels predictNil
    // in place.
    val thresholds = 0 to 100 by 2
    var bestResults: PredictionsType = null.asInstanceOf[PredictionsType]
    thresholds.foreach(t => {
      println("EVALUATING THREHOLD: " + t)
      val result: PredictionsType = predictNilWithThreshold(predictNil, t / 100.0)
      val eval = new TacEntityLinkingEvaluation(this)
      val evaluationResults = eval.evaluatePredictions(result.map(_.getPair))

      println(evaluationResults)
      bestResults = result
    })

    // final labels: NIL whenever the NIL probability beats the non-NIL probability
    predictNil.foreach(r => {
      println(r.toString)
      val featureVector = nilPredict.featureMemoMap.getOrCreate(
        (r.query.data, r.answer.data, r.query.candidateEntities.map(_.data)))
      val queryId: String = r.query.string
      val result = logitNilClassifier.predict(translator.translateVector(nilPredict.ClassifyFeatureDimensionDomain, featureVector), queryId)
      val nonNilProb = result(0)
      val nilProb = result(1)
      // When the two probabilities are equal, the pair is labeled non-NIL.
      if (nilProb > nonNilProb) {
        println("assigning label: " + r.query + "val: " + true)
        r.label = new BinaryLabel(true, r)
      } else {
        r.label = new BinaryLabel(false, r)
        println("assigning label: " + r.query + "val: " + false)
      }

    })

    def predictEntry(r: NilLabeledPair): PredictEntry = {
      val rquery = r.query.data.asInstanceOf[RawQuery]
      val label = r.label.categoryValue
      if (label) {
        PredictEntry(rquery, None, () => fullScored(r, rquery))
      } else {
        val rEntity = r.answer.data.asInstanceOf[RawEntity]
        val s = rEntity.source
        if (s == "wiki") {
          PredictEntry(rquery, Some(rEntity), () => fullScored(r, rquery))
        } else {
          PredictEntry(rquery, None, () => fullScored(r, rquery), Some(rEntity.wikipediaTitle))
        }
      }
    }

    val dataResultsFound = nilResults.map(predictEntry)
    // These entries have an empty ranking and are appended after the results for queries that had
    // candidates.
    val dataResultsNoCands = noCandQueries.map(q => {
      PredictEntry(q, None, () => FullScoredNilRanking(q, Seq()))
    })
    val dataResults = dataResultsFound ++ dataResultsNoCands
    GlobalTimers("predictPipeline").break
    dataResults.asInstanceOf[PredictionsType]
  }
}
