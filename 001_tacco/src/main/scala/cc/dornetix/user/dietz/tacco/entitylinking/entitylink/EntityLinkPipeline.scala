/*
 * Trains an entity-linking pipeline by splitting the training queries in half and training stages
 * one after another. The first half trains the feature ranker and then a NIL classifier on ranked
 * answers. The second half is ranked and NIL-classified by those trained models, and its
 * NIL-labelled pairs are joined within each document to train the entity linker. trainPart1 must
 * therefore run before trainPart2. The ranker, NIL classifier and linker are fields shared across
 * both parts.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.entitylink

import cc.dornetix.user.dietz.tacco.data.{DataMention, ELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.{EntityLinkingPipelineHookup, TacPipelineHookup}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.TrainingSetSelector
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.TrainingSetSelector.TrainingSets
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil.ConfigurableNilClassifyMain
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.{ConfigurableFeatureRanking, ConfigurableFeatureRankingMain}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable.ListBuffer

trait EntityLinkPipeline extends EntityLinkingPipelineHookup {
  type RawQuery <: ELQuery with MentionWithContext

  val ranker = new ConfigurableFeatureRankingMain(precomputeFeatures = false)
  val nilPredict = new ConfigurableNilClassifyMain(precomputeFeatures = false)

  val entityLinker = new ConfigurableFeatureRanking with EntityLinkBonusBasic with TacPipelineHookup

  /**
   * Candidate lookup and the NIL and true-candidate tests come from the hookup, and each query's
   * candidate list is capped at ConfInfo.maxCandidates.
   */
  val trainingSetSelector = new TrainingSetSelector[RawQuery, RawEntity](
    ConfInfo.maxCandidates,
    true,
    findCandidateEntities,
    isNilQuery,
    isTrueCandidate,
    false)

  def selectTrainingSets(queries: Seq[RawQuery]): TrainingSets =
    trainingSetSelector.selectTrainingSets(queries)

  def trainPipeline(): Unit = {
    val queries = loadTrainQueries
    // two-fold cross training
    val (queries1, queries2) = queries.splitAt(queries.length / 2)
    trainPart1(queries1)
    trainPart2(queries2)
  }

  def trainPart1(queries: Seq[DataMention]): Unit = {
    // The cast throws at runtime if the loaded mentions are not RawQuery instances.
    val trainSets = selectTrainingSets(queries.map(_.asInstanceOf[RawQuery]))
    val rankTrain = trainSets.rankTrain
    val (predictRankForNil) = trainSets.nilPredict
    // 1. train Ranker
    ranker.trainRank(rankTrain, 100)
    // 2. apply Ranker on the NIL prediction set
    ranker.predictTopRank(predictRankForNil, numIters = 10)
    // 3. train NIL on results
    val nilTrain = ListBuffer[NilLabeledPair]()
    // Ground-truth answers from the rank set are labelled Some(false), and answers predicted on
    // the held-out set are labelled Some(true). The printed counts come from partitioning on that
    // label.
    rankTrain.foreach(query =>
      nilTrain += new NilLabeledPair(query, query.groundTruthAnswer, Some(false)))
    predictRankForNil.foreach(query =>
      nilTrain += new NilLabeledPair(query, query.predictedAnswer, Some(true)))
    val sets = nilTrain.partition(_.label.target.categoryValue)
    println("training NIL from " + nilTrain.length + " examples. pos: " + sets._1.length + " neg: " + sets._2.length)
    nilPredict.trainClassify(nilTrain, 100)
    ranker.printWeights()
    nilPredict.printWeights()
  }

  def trainPart2(queries: Seq[DataMention]): Unit = {
    val noCandQueries = ListBuffer[ELQuery]()
    def createQueryMentionWithCands(q: RawQuery, searchForTrueAnswer: Boolean, buffer: ListBuffer[QueryMention]): Unit = {
      // Candidates are shuffled before being wrapped, and each is named by its toString.
      val rawCands = TrainingSetSelector.shuffleSeq(findCandidateEntities(q, ConfInfo.maxCandidates))
      val cands = rawCands.map(c => new CandEntity(c.toString, c))
      // Queries without candidates are only reported, so rankPredict can hold fewer entries than
      // queries.
      if (cands.isEmpty)
        noCandQueries += q // avoid queries without candidates
      else {
        val maybeTrueCand =
          // Takes the first candidate that passes isTrueCandidate, giving None if none does.
          if (searchForTrueAnswer) cands.find(cand => isTrueCandidate(q, cand.data.asInstanceOf[RawEntity]))
          else None
        buffer += new QueryMention(string = q.toString, data = q, trueAnswer = maybeTrueCand, candidateEntities = cands)
      }
    }

    val rankPredict = ListBuffer[QueryMention]()
    queries.foreach(q => createQueryMentionWithCands(q.asInstanceOf[RawQuery], searchForTrueAnswer = true, rankPredict))
    if (noCandQueries.nonEmpty)
      println("warning: no candidates found for queries: " + noCandQueries.mkString("\n", "\n", "\n"))

    val rankResults = ranker.predictTopRank(rankPredict, 100)
    rankResults.foreach(r => println(r.data + " -> " + r.answerRef.dst))
    // select queries for nil prediction
    val predictNil = ListBuffer[NilLabeledPair]()
    // Here the NIL label comes from isNilQuery on the raw query rather than from the ranking.
    rankResults.foreach(q => predictNil += new NilLabeledPair(q, q.predictedAnswer, Some(isNilQuery(q.data.asInstanceOf[RawQuery]))))
    nilPredict.predictClassify(predictNil, 10)

    // prepare train data for entity linker
    val trainEntityLinkData = new ListBuffer[EntityLink]()
    // Grouping by docId means link pairs only form between queries of the same document.
    val predictNilByDoc = predictNil.groupBy(_.query.data.asInstanceOf[RawQuery].docId)
    for (predictNilSet <- predictNilByDoc.values) {
      val (gtPairs, predictPairs) = predictNilSet.partition(_.query.hasGroundTruthAnswer)
      // Each pair that has a ground-truth answer is linked to every other pair in its document.
      // For example, 3 pairs with 2 ground-truth ones yield 2 × 2 = 4 links.
      for (nilPair <- gtPairs; otherPair <- predictNilSet if nilPair != otherPair)
        yield trainEntityLinkData += new EntityLink(nilPair, otherPair, true, isLinkedFetch)
    }
    entityLinker.trainEntityLink(trainEntityLinkData, 100)
  }

  // every pair of candidates is treated as linked
  def isLinkedFetch(e1: CandEntity, e2: CandEntity): Boolean = true

}
