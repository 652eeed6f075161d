/*
 * Runs a full entity-linking experiment: it trains or loads a neighbor-based ranking model on
 * training queries, then ranks test queries and scores the result. Training mentions come from
 * NeighborTrainSetSelector and test mentions from ContextMentionsTrainingSetSelector. Both use the
 * same candidate lookup and the same NIL and true-candidate checks. convertToPredictions turns
 * ranked mentions into PredictEntry records. predictAndEval writes these out, optionally dumps the
 * rankings, and evaluates them. main calls importBaseWeights, then trainPipeline, then
 * predictAndEval, and shutdown comes last.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink

import cc.dornetix.user.dietz.tacco.GlobalTimers
import cc.dornetix.user.dietz.tacco.data.TacELQuery2
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.entitylinking.{EntityLinkingPipeline, BasicTacPipelineHookup}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{MentionEntityPairs, RankingWriter}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.entitylinking.jink.training.NeighborTrainSetSelector

object NeighborhoodLinkPipeline extends ConfigurableFeatureNeighborbasedRankingMain with EntityLinkingPipeline with BasicTacPipelineHookup with RankingWriter
{
  override type RawQuery = TacELQuery2
  type PredictionEntryType = PredictEntry
  type PredictionsType = Seq[PredictionEntryType]

  /**
   * Test-time selector that neither shuffles nor runs in parallel, so mentions keep the order of
   * the loaded test queries.
   */
  val ctstest     = new ContextMentionsTrainingSetSelector[TacELQuery2, RawEntity](
    ConfInfo.maxCandidates, ConfInfo.maxNuissanceCandidates,doShuffle=false, findCandidateEntities, isNilQuery, isTrueCandidate, parallelProcessing=false)

  /**
   * Uses the same settings as ctstest, but selects the training mentions.
   */
  val cts     = new NeighborTrainSetSelector[TacELQuery2, RawEntity](
    ConfInfo.maxCandidates, ConfInfo.maxNuissanceCandidates,doShuffle=false, findCandidateEntities, isNilQuery, isTrueCandidate, parallelProcessing=false)


  def trainPipeline(): PredictionsType =
  {
    val queries: Seq[MentionEntityPairs.QueryMention] = cts.selectContextTrainingSets(loadTrainQueries).trainMentions

    // With retraining off, the weights come from modelDir instead of being learned.
    if(ConfInfo.retrainModel)
      retrain(queries)
    else
      importWeights(ConfInfo.modelDir)
    printWeights()
    println("\n==============\n")
    // Training queries always have candidates here, so the list of no-candidate queries is empty.
    convertToPredictions(queries, Seq())
  }

  def retrain(queries: Seq[MentionEntityPairs.QueryMention]): Unit = {
    trainRank(queries, 100)
    // Saving the weights lets a later run with retrainModel off load them through importWeights.
    exportWeights(ConfInfo.modelDir)
    println("\n====== TRAINING FINISHED =================\n")
  }

  /**
   * Returns ranked mentions first and then the no-candidate queries, each in its input order.
   */
  def convertToPredictions(rankResults: Seq[MentionEntityPairs.QueryMention], noCandQueries : Seq[RawQuery]): PredictionsType = {
    rankResults.foreach(r => {
      println(r.data + " -> " + r.predictedAnswer + " (" + model.score(Seq(r.answerRef)) + ")")
    })
    val dataResultsFound = rankResults.map(query => {
      // Called only inside the lambdas below, so a full ranking is computed only when an entry's
      // ranking is requested, for example by rankingWriter.
      def fullScored(query: MentionEntityPairs.QueryMention, rquery: RawQuery): FullScoredNilRanking = {
        val ranking = for ((cand, score) <- predictFullRank(query))
          yield new RankNilWithScore(cand.data.asInstanceOf[RawEntity], score, false, 0.0)
        new FullScoredNilRanking(rquery, ranking)
      }

      // These casts assume the mention data holds a RawEntity and a RawQuery; other types throw
      // ClassCastException.
      val predictedEntity = query.predictedAnswer.data.asInstanceOf[RawEntity]
      println("predictedEntity for " + query + ": " + predictedEntity)
      val rquery = query.data.asInstanceOf[RawQuery]
      // entities from the wiki source are linked directly, all others are reported as NIL with their title as cluster id
      if (predictedEntity.source == "wiki")
        new PredictEntry(rquery, Some(predictedEntity), () => fullScored(query, rquery), None)
      else {
        new PredictEntry(rquery, None, () => fullScored(query, rquery), Some(predictedEntity.wikipediaTitle))
      }
    })
    val dataResultsNoCands = noCandQueries.map(query => {
      // Queries with no candidates become NIL with no cluster id and an empty ranking.
      new PredictEntry(query, None, () => new FullScoredNilRanking(query,Seq()), None)
    })

    dataResultsFound ++ dataResultsNoCands
  }

  def predictPipeline(): PredictionsType = {
    importBaseWeights(ConfInfo.modelDir)
    // When retraining is on, the weights trained earlier by trainPipeline stay in memory, so this
    // step depends on trainPipeline having run first.
    if (!ConfInfo.retrainModel)
      importWeights(ConfInfo.modelDir)

    val selectContextTestSets: ContextMentionsTrainingSetSelector.ContextTestSets[RawQuery] = ctstest.selectContextTestSets(loadTestQueries)
    val queries: Seq[MentionEntityPairs.QueryMention] = selectContextTestSets.testMentions
    predictTopRank(queries, 100)
    println("\n=======================\n")
    val rankResults = selectContextTestSets.challengeMentions
    val noCandQueries = selectContextTestSets.noCandQueries
    convertToPredictions(rankResults, noCandQueries)
  }

  def predictAndEval() {
    val fullpredictions = predictPipeline()

    // evaluate the performance of the whole pipeline
    GlobalTimers("evaluate").continue
    // getPair reduces each entry to the query, the linked entity or None, and the NIL cluster id.
    val predictions: Seq[(RawQuery, Option[RawEntity], Option[String])] = fullpredictions.map(_.getPair)
    printPredictionOutput(predictions, ConfInfo.predictionOutput)
    if (ConfInfo.printRankDebug)
      rankingWriter(fullpredictions, ConfInfo.rankingOutput)

    val eval = new TacEntityLinkingEvaluation(this)
    val result = eval.evaluatePredictions(predictions)
    // The "evaluate" timer covers the output writing and the evaluation.
    GlobalTimers("evaluate").break

    this.printMissingNlpInfo()
    println(result)
  }

  def main(args: Array[String]) {
    importBaseWeights(ConfInfo.modelDir)
    trainPipeline()
    predictAndEval()
    shutdown()
  }

}
