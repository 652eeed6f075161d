/*
 * Loads TAC slot filling queries from a training and a test query file, turns each into a
 * TacELQueryImpl, and asks a Galago candidate generator for up to ConfInfo.maxCandidates candidate
 * entities per query. loadQueries drives a TacQueryReader whose callback appends each converted
 * query to a buffer. splitQueries runs it once on the training files and once on the test files.
 * The generator is shared state, so shutdown must come after findCandidateDocuments, as main does.
 */
package cc.dornetix.user.dietz.tacco.slotfilling

import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.GlobalTimers
import cc.dornetix.user.dietz.tacco.data.{WikipediaEntity, ELQuery, TacELQuery, TacELQueryImpl}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.GalagoCandidateGenerator
import cc.dornetix.user.dietz.tackbp.triplestore.{TacQuery, TacQueryProcessor, TacQueryReader}

import scala.collection.mutable.ListBuffer

/**
 * Finds candidate entities for slot filling queries
 */

class BasicSlotFillingPipeline {
  type RawEntity <: WikipediaEntity
  type RawQuery  <: TacELQuery

  val candidateGenerator = new GalagoCandidateGenerator[TacELQuery, WikipediaEntity]()

  val sfQueryTestFile = cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo.sfTestQueryFile
  val sfAnnoTestFile = cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo.sfTestAnnoFile

  def loadQueries[RawQuery >: TacELQueryImpl <: ELQuery](annoFile:String, queryFile:String): Seq[RawQuery] = {
    println("TacQueryLoader: load Query " + annoFile + "  " + queryFile)
    val queries = ListBuffer[RawQuery]()
    val queryReader = new TacQueryReader(new TacQueryProcessor {
      override def processQuery(q: TacQuery): Unit = {
        // fill in a nodeId for queries lacking one
        val fixedQ = new TacELQueryImpl(q.getQueryDocId, "UNK", q.getQueryId, q.getQueryName, {
          // The entity id falls back to the node id, then to the literal UNK_ID, so a query where
          // both are null still gets a non-null id.
          if(q.getQueryEntity ne null) q.getQueryEntity else if(q.getQueryNodeId ne null) q.getQueryNodeId else "UNK_ID"
        })
        queries += fixedQ
      }
    }, queryFile)
    // The callback fills the buffer during this call, so reading must finish before the buffer is
    // returned.
    queryReader.readQueryFile()
    queries
  }

  def splitQueries[RawQuery >: TacELQueryImpl <: ELQuery](criterion: RawQuery => Boolean): (Seq[RawQuery], Seq[RawQuery]) =
    loadQueries[RawQuery](cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo.sfAnnoFile, cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo.sfQueryFile) ->
      loadQueries[RawQuery](sfAnnoTestFile, sfQueryTestFile)

  def findCandidateDocuments(): Unit = {
    val (trainQueries, testQueries) = splitQueries((q:TacELQueryImpl) => true)
    val queries = trainQueries ++ testQueries
    var queryNum = 0
    queries.foreach(q => {
      val candidates = {
        // The continue and break pair brackets only the generator call, so the named timer adds up
        // time spent in candidate lookup across all queries.
        GlobalTimers("findCandidateEntities").continue
        val r = candidateGenerator.findCandidateEntities(q, ConfInfo.maxCandidates)
        GlobalTimers("findCandidateEntities").break
        r
      }
    })
  }

  def shutdown(): Unit = {
    candidateGenerator.close()
  }

}

object SlotFillingCandidatePipelineApp {
  def main(args: Array[String]) {

    val candidateFinder = new BasicSlotFillingPipeline()
    candidateFinder.findCandidateDocuments()
    candidateFinder.shutdown()

  }

}
