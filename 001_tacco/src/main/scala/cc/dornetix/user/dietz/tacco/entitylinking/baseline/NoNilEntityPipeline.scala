/*
 * Links query mentions to Wikipedia entities using only a ranker, with no separate NIL decision.
 * Training queries go through a TrainingSetSelector. The ranker is then either trained with its
 * weights exported, or it loads weights from ConfInfo.modelDir. Test queries get shuffled
 * candidates and are ranked with predictTopRank. Each top answer becomes a PredictEntry whose full
 * ranking is only computed when its fullScore thunk is called. A top answer whose source is not
 * "wiki" is reported as a NIL cluster instead of a link.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import cc.dornetix.user.dietz.tacco.data.WikipediaEntity
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, QueryMention}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.{EntityRankStdModel, EntityRanker}
import cc.dornetix.user.dietz.tacco.entitylinking.EntityLinkingPipeline
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable.ListBuffer

trait NoNilEntityPipeline extends EntityLinkingPipeline {
  def ranker: EntityRanker with EntityRankStdModel

  override type RawEntity <: WikipediaEntity

  /**
   * Built once when the trait initialises; it receives this pipeline's own candidate lookup and
   * NIL/true-candidate tests as functions, with candidates capped at ConfInfo.maxCandidates.
   */
  val trainingSetSelector = new TrainingSetSelector[RawQuery, RawEntity](ConfInfo.maxCandidates, true,
    findCandidateEntities, isNilQuery, isTrueCandidate, ConfInfo.parallelProcessing)

  def selectTrainingSets(queries: Seq[RawQuery]): TrainingSetSelector.TrainingSets = trainingSetSelector.selectTrainingSets(queries)

  /**
   * Training also yields predictions, made on the training queries themselves.
   */
  def trainPipeline(): PredictionsType =
    retrainPipeline()

  def exportWeights(): Unit = {
    ranker.exportWeights(ConfInfo.modelDir)
  }

  def importWeights(): Unit = {
    ranker.importWeights(ConfInfo.modelDir)
  }

  def retrainPipeline(): PredictionsType = {
    val trainSets = selectTrainingSets(loadTrainQueries)
    val rankTrain = trainSets.rankTrain

    // Either branch leaves the ranker with weights before the prediction loop below uses it.
    if (ConfInfo.retrainModel) {
      ranker.trainRank(rankTrain, 10)
      exportWeights()
    } else
      importWeights()

    val dataResults: Seq[PredictEntry] =
      rankTrain.map(query => {
        // The top answer is read from the predictedAnswer already stored on each ranked training
        // query.
        val predictedEntity = query.predictedAnswer.data.asInstanceOf[RawEntity]

        println("predictedEntity for "+query+": "+predictedEntity)
        val rquery = query.data.asInstanceOf[RawQuery]
        // A def, so the full ranking is recomputed on every call of the fullScore thunk; null
        // entries are dropped and every candidate is marked isNil = false with a 0.0 NIL score.
        def fullScored = {
          // TODO: put MAP prediction first?
          val predictFullRank = ranker.predictFullRank(query)
          val ranking = predictFullRank.filter(_ != null).map {
            case (cand, score) => RankNilWithScore(cand.data.asInstanceOf[RawEntity], score, isNil = false, 0.0)
          }
          FullScoredNilRanking(rquery, ranking)
        }
        // For example, a top entity with source "wiki" is linked directly; one with any other
        // source yields no entity and a nilClusterId equal to its wikipediaTitle.
        predictedEntity.source match {
          case "wiki" =>
            PredictEntry(rquery, Some(predictedEntity), fullScore = () => fullScored, nilClusterId = None)
          case _      =>
            PredictEntry(rquery, None, fullScore = () => fullScored, nilClusterId = Some(predictedEntity.wikipediaTitle))
        }
      })

    dataResults.asInstanceOf[PredictionsType]
  }

  def predictPipeline(): PredictionsType = {
    val queries = loadTestQueries

    val noCandQueries = new ListBuffer[RawQuery]
    val rankPredict = new ListBuffer[QueryMention]
    for (q <- queries) {
      // Candidates are shuffled before ranking; a query with none is set aside and never reaches
      // the ranker.
      val rawCands = TrainingSetSelector.shuffleSeq(findCandidateEntities(q, ConfInfo.maxCandidates))
      val cands = rawCands.map(c => new CandEntity(c.toString, c))
      if (cands.isEmpty) {
        noCandQueries += q
      } else {
        rankPredict += new QueryMention(q.toString, q, None, cands)
      }
    }

    if(!noCandQueries.isEmpty)
      println("warning: no candidates found for queries: " + noCandQueries.mkString("\n", "\n", "\n"))

    val rankResults = ranker.predictTopRank(rankPredict, 100)

    val dataResultsFound =
      rankResults.map(query => {
        val predictedEntity = query.predictedAnswer.data.asInstanceOf[RawEntity]

        println("predictedEntity for "+query+": "+predictedEntity)
        val rquery = query.data.asInstanceOf[RawQuery]
        def fullScored = {
          // TODO: put MAP prediction first?
          val predictFullRank = ranker.predictFullRank(query)
          val ranking = predictFullRank.filter(_ != null).map {
            case (cand, score) => RankNilWithScore(cand.data.asInstanceOf[RawEntity], score, isNil = false, 0.0)
          }
          FullScoredNilRanking(rquery, ranking)
        }
        predictedEntity.source match {
          case "wiki" =>
            PredictEntry(rquery, Some(predictedEntity), fullScore = () => fullScored, nilClusterId = None)
          case _      =>
            PredictEntry(rquery, None, fullScore = () => fullScored, nilClusterId = Some(predictedEntity.wikipediaTitle))
        }
      })

    //create PredictEntries for queries for which no candidates were found
    val dataResultsNoCands =
      // Queries without candidates become NIL entries with no cluster id and an empty full
      // ranking.
      noCandQueries.map { query => PredictEntry(query, None, fullScore = () => {
          FullScoredNilRanking(query, Seq())
        }, nilClusterId = None)}

    // These entries come after all ranked ones, so the output order can differ from the order of
    // loadTestQueries.
    return (dataResultsFound ++ dataResultsNoCands).asInstanceOf[PredictionsType]

  }
}
