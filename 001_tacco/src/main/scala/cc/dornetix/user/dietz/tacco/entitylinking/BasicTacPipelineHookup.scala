/*
 * Queries enter through loadTrainQueries or loadTestQueries, both routed through checkNlpInfo,
 * which updates the shared counters before it optionally filters. The later steps each hand off to
 * one helper: candidates go to the lazily built Galago generator, truth checks to
 * TacWikiGroundTruthHookup, and output to a PredictionWriter bound to this hookup. The counters
 * are summed over every load until resetMissingNlpInfo. shutdown releases the generator's searcher
 * and the TacELQuery2 connection.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, TacELQuery2, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.GalagoCandidateGenerator
import cc.dornetix.user.dietz.tacco.entitylinking.eval.PredictionWriter
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TacCompetitionQueryLoader
import cc.dornetix.user.dietz.tacco.entitylinking.loadrun.TacWikiGroundTruthHookup
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
 * TAC queries linked to Wikipedia entities: queries from TacCompetitionQueryLoader, candidates from
 * the Galago index, ground truth as in TacWikiGroundTruthHookup, TAC prediction files. Queries whose
 * document has no NLP data are counted, and left out when filterNoNlpInfo is set.
 */
trait BasicTacPipelineHookup extends EntityLinkingPipelineHookup {
  /**
   * The lower bound lets the loader's TacELQueryImpl values be used as RawQuery, while
   * TacPipelineHookup can still fix RawQuery to TacELQuery.
   */
  type RawQuery >: TacELQueryImpl <: TacELQuery
  type RawEntity = WikipediaEntity

  lazy val candidateGenerator = new GalagoCandidateGenerator[RawQuery, RawEntity]()

  var numQueriesWithoutNlp = 0
  var numQueriesChecked = 0

  /**
   * Queries are counted whether or not they are dropped. For example, 10 queries with 3 lacking an
   * NLP file add 10 and 3 to the counters, and the method returns 7 queries with filterNoNlpInfo
   * set or all 10 without it.
   */
  private def checkNlpInfo(queries: Seq[RawQuery]): Seq[RawQuery] = {
    val withNlp = queries.filter(q => NlpExtractor.getNlpFile(q.docId, q.source).exists)
    numQueriesChecked += queries.size
    numQueriesWithoutNlp += queries.size - withNlp.size
    if (ConfInfo.filterNoNlpInfo) withNlp else queries
  }

  def loadTrainQueries(): Seq[RawQuery] = checkNlpInfo(TacCompetitionQueryLoader.trainQueries[RawQuery])

  def loadTestQueries(): Seq[RawQuery] = checkNlpInfo(TacCompetitionQueryLoader.testQueries[RawQuery])

  def findCandidateEntities(query: RawQuery, numCands: Int = ConfInfo.maxCandidates): Seq[RawEntity] =
    candidateGenerator.findCandidateEntities(query, numCands)

  def isTrueCandidate(query: RawQuery, entity: RawEntity): Boolean = TacWikiGroundTruthHookup.isTrueCandidate(query, entity)

  def isCorrect(query: RawQuery, entity: Option[RawEntity]): Boolean = TacWikiGroundTruthHookup.isCorrect(query, entity)

  def isNilQuery(query: RawQuery): Boolean = TacWikiGroundTruthHookup.isNilQuery(query)

  def isNilAnswer(answer: Option[RawEntity]): Boolean = TacWikiGroundTruthHookup.isNilAnswer(answer)

  def printPredictionOutput(outputs: Seq[(RawQuery, Option[RawEntity], Option[String])], outputPath: String): Unit =
    new PredictionWriter[this.type](this).printPredictionOutput(outputs, outputPath)

  def printMissingNlpInfo(): Unit =
    println("Queries without NLP info: " + numQueriesWithoutNlp + " of " + numQueriesChecked +
      (if (ConfInfo.filterNoNlpInfo) " (left out)" else ""))

  def resetMissingNlpInfo(): Unit = {
    numQueriesWithoutNlp = 0
    numQueriesChecked = 0
  }

  /**
   * The generator's close removes its searcher from KnowledgeBaseSearcher's registry, so a later
   * getSearcher opens a new one.
   */
  override def shutdown(): Unit = {
    candidateGenerator.close()
    TacELQuery2.shutdown
    super.shutdown
  }
}
