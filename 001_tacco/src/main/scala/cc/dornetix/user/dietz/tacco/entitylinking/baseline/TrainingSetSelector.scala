/*
 * Turns entity-linking queries into `QueryMention` training and test sets. `queryToCases` fetches
 * candidates for each raw query and sorts it into one of four cases: nil, ranked with the true
 * entity among the candidates, ranked with the true entity missing but supplied by the oracle, or
 * ranked with no oracle. `selectTrainingSets` drops queries without candidates and keeps ground
 * truth only for ranked cases. `selectTestSets` keeps every query without ground truth, split by
 * whether it has candidates.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention, TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{QueryMention, CandEntity}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import scala.collection.mutable.ListBuffer

object TrainingSetSelector {

  case class TrainingSets(rankTrain: scala.collection.mutable.ListBuffer[QueryMention], nilPredict: scala.collection.mutable.ListBuffer[QueryMention])

  case class TestSets(queries: scala.collection.mutable.ListBuffer[QueryMention], nocandQueries: scala.collection.mutable.ListBuffer[QueryMention])

  // swaps the first and the second half of the sequence
  def shuffleSeq[A](input: Seq[A]): Seq[A] = {
    // `input.length / 2` is integer division, so the floor changes nothing; for five items,
    // `splitAt(2)` gives [a,b] and [c,d,e], and the result is [c,d,e,a,b].
    val (first, last) = input.splitAt(math.floor(input.length / 2).toInt)
    last ++ first
  }

}


class TrainingSetSelector[RawQuery <: DataMention, RawEntity <: DataEntity](maxCandidates: Int, doShuffle: Boolean,
                                                                            findCandidateEntities: (RawQuery, Int) => Seq[RawEntity], isNilQuery: (RawQuery) => Boolean,
                                                                            isTrueCandidate: (RawQuery, RawEntity) => Boolean, parallelProcessing:Boolean = ConfInfo.parallelProcessing) {


  /**
   * Typed to `TacELQuery` regardless of `RawQuery`; `queryToCases` casts non-nil queries lacking a
   * true candidate to `TacELQuery` to ask it for an oracle, so such queries must be `TacELQuery`
   * at runtime or the cast throws.
   */
  val candidateGenerator = new GalagoCandidateGenerator[TacELQuery, WikipediaEntity](ConfInfo.candidateFileKey)

  def fetchCandidates(query: RawQuery) = {
    val rawCands = findCandidateEntities(query, maxCandidates)
    // Each candidate is keyed by the entity's `toString` and keeps the order returned by
    // `findCandidateEntities` until the optional half-swap.
    val candsSorted = rawCands.map(c => new MentionEntityPairs.CandEntity(c.toString, c))
    if (doShuffle) TrainingSetSelector.shuffleSeq(candsSorted) else candsSorted
  }

  trait CaseQuery {
    def query: RawQuery

    def cands: Seq[CandEntity]

    /**
     * Both selectors split or filter on this, so a query whose candidate search found nothing
     * never carries candidates into training.
     */
    def hasNoCands = cands.isEmpty
  }

  case class NilQuery(query: RawQuery, cands: Seq[CandEntity]) extends CaseQuery

  case class RankQuery(query: RawQuery, groundTruthEntity: CandEntity, cands: Seq[CandEntity]) extends CaseQuery

  case class RankQueryMissTrueCandButWithOracle(query: RawQuery, groundTruthEntity: CandEntity, cands: Seq[CandEntity]) extends CaseQuery

  case class RankQueryWithoutOracle(query: RawQuery, cands: Seq[CandEntity]) extends CaseQuery

  def queryToCases(queries: Seq[RawQuery]): Seq[CaseQuery] = {
    queries.map(q => {
      val cands = fetchCandidates(q)
      if (isNilQuery(q)) {
        NilQuery(q, cands)
      } else {
        // The first candidate accepted by `isTrueCandidate` becomes the ground truth; later
        // matches are ignored.
        val maybeTrueCand = cands.find(cand => isTrueCandidate(q, cand.data.asInstanceOf[RawEntity]))
        maybeTrueCand match {
          case None =>
            // Only reached when no fetched candidate is true, so the oracle entity becomes ground
            // truth without being among the candidates.
            candidateGenerator.getTacOracleAsWikiResult(q.asInstanceOf[TacELQuery]) match {
              case Some(result) =>
                RankQueryMissTrueCandButWithOracle(q, new CandEntity(result.toString, result), cands)
              case None =>
                RankQueryWithoutOracle(q, cands)
            }
          case Some(trueCand) =>
            RankQuery(q, trueCand, cands)
        }
      }
    })
  }

  import TrainingSetSelector.{TrainingSets, TestSets}

  def selectTrainingSets(queries: Seq[RawQuery]) = {
    val cases = queryToCases(queries)
    // Queries with no candidates are excluded before matching, so they appear in neither training
    // list.
    val nilQueries = cases.filterNot(q => q.hasNoCands).flatMap {
      case NilQuery(q, cands) =>
        Some(new QueryMention(q.toString, q, None, cands))
      case _ =>
        None
    }
    val rankQueries = cases.filterNot(q => q.hasNoCands).flatMap {
      case RankQuery(q, groundTruthEntity, cands) =>
        Some(new QueryMention(q.toString, q, Some(groundTruthEntity), cands))
      case RankQueryMissTrueCandButWithOracle(q, groundTruthEntity, cands) =>
        Some(new QueryMention(q.toString, q, Some(groundTruthEntity), cands))
      case RankQueryWithoutOracle(q, cands) =>
        // Ranked queries with no known true entity cannot be trained on, so they are logged and
        // dropped.
        println("no oracle found for query " + q)
        None
      case _ =>
        None
    }

    // The ranking list comes first and the nil-prediction list second, matching the field order of
    // `TrainingSets`.
    TrainingSets(ListBuffer.concat(rankQueries), ListBuffer.concat(nilQueries))
  }

  def selectTestSets(queries: Seq[RawQuery]) = {
    val cases = queryToCases(queries)
    val (noCandCases, candCases) = cases.partition(q => q.hasNoCands)
    val candQueries = candCases.flatMap {
      case NilQuery(q, cands) =>
        Some(new QueryMention(q.toString, q, None, cands))
      case RankQuery(q, groundTruthEntity, cands) =>
        // Ground truth is discarded for test queries, so every case type yields the same shape of
        // `QueryMention`.
        Some(new QueryMention(q.toString, q, None, cands))
      case RankQueryMissTrueCandButWithOracle(q, groundTruthEntity, cands) =>
        Some(new QueryMention(q.toString, q, None, cands))
      case RankQueryWithoutOracle(q, cands) =>
        println("no oracle found for query " + q)
        Some(new QueryMention(q.toString, q, None, cands))
      case _ =>
        None
    }

    val noCandQueries = noCandCases.flatMap {
      case NilQuery(q, cands) =>
        // Queries without candidates are passed on with an explicitly empty candidate list,
        // whatever their case.
        Some(new QueryMention(q.toString, q, None, Seq()))
      case RankQuery(q, groundTruthEntity, cands) =>
        Some(new QueryMention(q.toString, q, None, Seq()))
      case RankQueryMissTrueCandButWithOracle(q, groundTruthEntity, cands) =>
        Some(new QueryMention(q.toString, q, None, Seq()))
      case RankQueryWithoutOracle(q, cands) =>
        Some(new QueryMention(q.toString, q, None, Seq()))
      case _ =>
        None
    }

    TestSets(ListBuffer.concat(candQueries), ListBuffer.concat(noCandQueries))
  }

}
