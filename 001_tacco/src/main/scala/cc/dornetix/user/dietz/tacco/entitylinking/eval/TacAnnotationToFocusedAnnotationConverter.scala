/*
 * Loads TAC entity-linking queries joined with their annotation rows, and filters annotation and
 * run files down to queries whose gold node id is not NIL. loadQueries first reads the
 * tab-separated annotation file into maps keyed by query id, then streams the query file through a
 * reader callback that builds TacELQueryImpl objects from those maps. writeQrelFormat and
 * rewriteRunFile both read the 2012 eval annotation file and copy only lines whose second column
 * does not start with "NIL". The app entry point runs only rewriteRunFile.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.eval

import cc.dornetix.user.dietz.tacco.data.{ELQuery, TacELQueryImpl}
import cc.dornetix.user.dietz.tackbp.triplestore.{RedisInfo, TacQuery, TacQueryProcessor, TacQueryReader}

import scala.collection.mutable
import scala.io.Source

class TacAnnotationToFocusConverter {

  type RawEntity <: cc.dornetix.user.dietz.tacco.data.WikipediaEntity
  type RawQuery <: cc.dornetix.user.dietz.tacco.data.TacELQuery

  // TAC KBP DATA (TODO: Make it relative!)
  val query2009TrainFile = RedisInfo.el2009QueryFile
  val anno2009TrainFile = RedisInfo.el2009AnnoFile
  //Train
  val query2010TrainFile = RedisInfo.el2010trainQueryFile
  val anno2010TrainFile = RedisInfo.el2010trainAnnoFile
  //Eval
  val query2010EvalFile = RedisInfo.el2010evalQueryFile
  val anno2010EvalFile = RedisInfo.el2010evalAnnoFile
  val query2012EvalFile = RedisInfo.el2012QueryFile
  val anno2012EvalFile = RedisInfo.el2012AnnoFile
  // official test data
  val queryTestFile = RedisInfo.elTestQueryFile
  val annoTestFile = RedisInfo.elTestAnnoFile

  /**
   * Annotation columns are query id, node id and entity type. Both maps must be filled before
   * readQueryFile runs, since the callback looks up each query id and throws
   * NoSuchElementException for an id absent from the annotation file; a duplicate id keeps its
   * last row.
   */
  def loadQueries[RawQuery >: TacELQueryImpl <: ELQuery](annoFile: String, queryFile: String): Seq[RawQuery] = {
    println("TacQueryLoader: load Query " + annoFile + "  " + queryFile)
    val queries = mutable.ListBuffer[RawQuery]()

    val queryIdToEnttType = new mutable.HashMap[String, String]()
    val queryIdToNodeId = new mutable.HashMap[String, String]()
    for (line <- Source.fromFile(annoFile).getLines()) {
      val chunks = line.split("\t")
      queryIdToEnttType += chunks(0) -> chunks(2)
      queryIdToNodeId += chunks(0) -> chunks(1)
    }

    val queryReader = new TacQueryReader(new TacQueryProcessor {
      override def processQuery(q: TacQuery): Unit = {
        val enttype = queryIdToEnttType(q.getQueryId)
        // fall back to the annotation file's node id when the query lists neither entity nor node id
        val nodeId = if (q.getQueryEntity == null) {
          if (q.getQueryNodeId == null)
            queryIdToNodeId(q.getQueryId)
          else
            q.getQueryNodeId
        } else {
          q.getQueryEntity
        }
        // The precedence is entity, then the query's node id, then the annotation node id, so a
        // query with both entity and node id set keeps the entity.
        val fixedQ = new TacELQueryImpl(q.getQueryDocId, enttype, q.getQueryId, q.getQueryName, nodeId)
        queries += fixedQ.asInstanceOf[RawQuery]
      }
    }, queryFile)
    queryReader.readQueryFile()
    queries
  }

  def writeQrelFormat() = {
    val annotationFiles = Array(
      (query2012EvalFile, anno2012EvalFile)
    )
    for ((_, annoFile) <- annotationFiles) {
      // Only the annotation path of each pair is used; "x.tab" becomes "x-InKbOnly.tab", and every
      // ".tab" in the path is replaced.
      val newFile = annoFile.replace(".tab", "-InKbOnly.tab")
      val p = new java.io.PrintWriter(newFile, "UTF-8")
      for (line <- Source.fromFile(annoFile).getLines()) {
        val chunks = line.split("\t")
        if (!chunks(1).startsWith("NIL")) {
          p.println(line)
        }
      }
      p.close()
    }
  }

  def rewriteRunFile() = {
    // Holds query ids whose gold node id is not NIL; a run line is copied only when its first
    // column is in this set.
    val nonNilQueries = new mutable.HashSet[String]
    for (line <- Source.fromFile(anno2012EvalFile).getLines()) {
      val chunks = line.split("\t")
      if (!chunks(1).startsWith("NIL")) {
        nonNilQueries += chunks(0)
      }
    }
    // Both paths are relative to the working directory, and the output directory must already
    // exist or PrintWriter throws FileNotFoundException.
    val p = new java.io.PrintWriter("./eval2012FullWikiContextDiscountNonNil/crazyprf_tac_retrieval_baseline.rankPrediction1000.0", "UTF-8")
    for (line <- Source.fromFile("./final_submission/eval2012crazyprf/tac_retrieval_baseline.rankPrediction1000.0").getLines()) {
      val chunks = line.split("\t")
      if (nonNilQueries(chunks(0))) {
        p.println(line)
      }
    }
    p.close()
  }
}

object TacAnnotationToFocusConverterApp{
  def main(args: Array[String]) {
    val converter = new TacAnnotationToFocusConverter
    converter.rewriteRunFile()
  }
}
