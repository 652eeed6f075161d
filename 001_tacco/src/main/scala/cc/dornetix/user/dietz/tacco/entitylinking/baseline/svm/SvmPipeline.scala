/*
 * Sets up an entity-linking baseline that splits the training queries into training sets, then
 * computes ranking feature maps for each query and candidate entity pair, first on training
 * queries and then on test queries. The candidate search, nil test and true-candidate test are
 * passed into the training-set selector as functions. SvmEntityLinking wraps the two passes. It
 * writes the predictions and evaluates them, and the app object calls train, predict and shutdown
 * in that order.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.svm

import cc.dornetix.user.dietz.tacco.PrintConfInfo
import cc.dornetix.user.dietz.tacco.data.{DataMention, WikipediaEntity, TacELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.TrainingSetSelector.TrainingSets
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{TrainingSetSelector, RankingWriter}
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import cc.dornetix.user.dietz.tacco.entitylinking.{TacPipelineHookup, EntityLinkingPipeline}
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.Mention2EntityFeatureHasher
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.GlobalTimers

import scala.collection.mutable.ListBuffer

class SvmPipeline extends EntityLinkingPipeline with RankingWriter with TacPipelineHookup {

    type PredictionEntryType = PredictEntry
    type PredictionsType = Seq[PredictionEntryType]

    /**
     * The selector gets this pipeline's own candidate lookup, nil-query test and true-candidate
     * test as functions, capped at ConfInfo.maxCandidates and run in parallel when
     * ConfInfo.parallelProcessing is set.
     */
    val trainingSetSelector = new TrainingSetSelector[RawQuery, RawEntity](
        ConfInfo.maxCandidates,
        false,
        this.findCandidateEntities,
        this.isNilQuery,
        this.isTrueCandidate,
        ConfInfo.parallelProcessing)

    def selectTrainingSets(queries: Seq[RawQuery]): TrainingSets = {trainingSetSelector.selectTrainingSets(queries)}

    /**
     * Removes by inequality, so every copy equal to c goes, not just one: candidates A, B, A with
     * c = A gives just B.
     */
    def getOtherCandidates(candidates : Seq[RawEntity], c : RawEntity): Seq[RawEntity] = {
        candidates.filter(candidate => candidate != c)
    }

    def trainPipeline(): Seq[PredictEntry] = {
        val queries: Seq[TacELQuery] = this.loadTrainQueries
        val trainSets: TrainingSets = this.selectTrainingSets(queries)
        val rankTrain = trainSets.rankTrain
        val nilTrain = trainSets.nilPredict
        // Only the ranking-training sets are walked here; query data and candidate data are cast,
        // so other runtime types throw ClassCastException.
        for (qm <- rankTrain) {
            val q = qm.data.asInstanceOf[TacELQuery]
            val rawCandidates = qm.candidateEntities.map(ce => ce.data.asInstanceOf[WikipediaEntity])

            for (c <- rawCandidates) {
                val otherCandidates = getOtherCandidates(rawCandidates, c)
                // Features of c depend on its competitors, so the same entity can get different
                // feature values under different queries.
                val rankFeatureMap = Mention2EntityFeatureHasher.featuresAsMap(ConfInfo.rankingFeatures, q, c, otherCandidates)

                // The label comes from the true-candidate test, and the query id groups all
                // candidates of one query together.
                val y = isTrueCandidate(q, c)
                val group = q.queryId
                for ((featureName, featureValue) <- rankFeatureMap) {
                }
            }
        }
        return Seq()
    }

    /**
     * Builds a nil ranking for the query with no scored entries.
     */
    def noRanking(query: DataMention)(): FullScoredNilRanking = new FullScoredNilRanking(query.asInstanceOf[TacELQuery], Seq())

    def predictPipeline(): Seq[PredictEntry] = {
        val queries: Seq[TacELQuery] = this.loadTestQueries

        // sort out queries without candidate entities
        val noCandQueries = ListBuffer[TacELQuery]()
        val queriesWithCands = ListBuffer[(TacELQuery, Seq[WikipediaEntity])]()
        queries.foreach({ q =>
            // Candidates are fetched once per query; an empty list puts the query on the
            // no-candidate list instead of the ranking list.
            val rawCands = this.findCandidateEntities(q, ConfInfo.maxCandidates)
            if (rawCands.isEmpty) {
                noCandQueries += q
            }
            else {
                queriesWithCands += Pair(q, rawCands)
            }
        })

        // show warning if some queries have no good candidates
        if (!noCandQueries.isEmpty) {
            // Using a newline as prefix, separator and suffix prints each query on its own line.
            println("warning: no candidates found for queries: " + noCandQueries.mkString("\n", "\n", "\n"))
        }

        for ((query, cands) <- queriesWithCands) {
            for (c <- cands) {
                val otherCandidates = cands.filter(candidate => candidate != c)
                val rankFeatureMap = Mention2EntityFeatureHasher.featuresAsMap(ConfInfo.rankingFeatures, query, c, otherCandidates)

                val group = query.queryId
                for ((featureName, featureValue) <- rankFeatureMap) {
                }
            }
        }
        // Queries without candidates get no entity, and their full score is a closure that builds
        // the nil ranking only when called.
        val dataResultsNoCands = noCandQueries.map(query => PredictEntry(query = query, entity = None, fullScore = () => noRanking(query)))
        return Seq()
    }


}

class SvmEntityLinking extends SvmPipeline {
    // Runs in the constructor, so the configuration is printed each time an instance is created.
    PrintConfInfo.print()

    def train(): Unit = {
        trainPipeline()
    }

    def predict(): Unit = {
        val fullpredictions: PredictionsType = predictPipeline()

        // Only the prediction output and evaluation fall inside the evaluate timer; the
        // predictPipeline call above is outside it.
        GlobalTimers("evaluate").continue()
        val predictions = fullpredictions.map(p => p.getPair)
        printPredictionOutput(predictions, ConfInfo.predictionOutput)
        val eval = new TacEntityLinkingEvaluation(this)
        val result = eval.evaluatePredictions(predictions)
        GlobalTimers("evaluate").break

        printMissingNlpInfo()
        println(result)
    }
}

/**
 * Training runs before prediction on the same instance, and shutdown comes only after both finish.
 */
object SvmEntityLinkingApp {
    def main(args: Array[String]) {
        GlobalTimers("total").continue()
        val entityLinking = new SvmEntityLinking()
        entityLinking.train()
        entityLinking.predict()
        entityLinking.shutdown()

        println(GlobalTimers.printTimerInfo())
    }
}
