/*
 * Loads TAC entity-linking queries as TacELQueryImpl values. Each load first reads a tab-separated
 * annotation file into maps keyed by query id, then has TacQueryReader parse the query file and
 * call processQuery for each query. That callback merges each query with its annotation fields and
 * appends it to a buffer, so the annotation maps must be filled before the query file is read.
 * TacCompetitionQueryLoader combines fixed year-specific file pairs into train and test sets,
 * optionally thinned by ConfInfo settings. TacCrossValQueryLoader reads only the test pair and
 * partitions it with a caller-supplied predicate.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import cc.dornetix.user.dietz.tacco.data.{ELQuery, TacELQueryImpl}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo._
import cc.dornetix.user.dietz.tackbp.triplestore.{TacQuery, TacQueryProcessor, TacQueryReader}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.io.Source

trait QueryLoader {
  /**
   * The bounds let a caller pick any result element type between TacELQueryImpl and ELQuery, while
   * the loader itself only builds TacELQueryImpl.
   */
  def allQueries[RawQuery >: TacELQueryImpl <: ELQuery] : Seq[RawQuery]
}

/**
 * Loads TAC format
 */
object TacCompetitionQueryLoader extends QueryLoader {

  /**
   * Paths come from the RedisInfo wildcard import and are paired by name as annotation and query
   * file.
   */
  val query2009TrainFile  = el2009QueryFile
  val anno2009TrainFile = el2009AnnoFile
  val query2010TrainFile = el2010trainQueryFile
  val anno2010TrainFile = el2010trainAnnoFile
  val query2010EvalFile = el2010evalQueryFile
  val anno2010EvalFile = el2010evalAnnoFile
  val queryTestFile = elTestQueryFile
  val annoTestFile = elTestAnnoFile
  val query2012EvalFile = el2012QueryFile
  val anno2012EvalFile = el2012AnnoFile

  def loadQueries[RawQuery >: TacELQueryImpl <: ELQuery](annoFile:String,queryFile:String):Seq[RawQuery] = {
    println("TacQueryLoader: load Query " + annoFile + "  " + queryFile)
    val queries = ListBuffer.empty[RawQuery]
    // TODO don't load this from anno, use linker/KB to get this
    val queryIdToEnttType = new mutable.HashMap[String, String]

    val queryIdToNodeId = new mutable.HashMap[String, String]
    val annoSource = Source.fromFile(annoFile)
    // Each annotation line needs at least three tab-separated fields, read as query id, node id
    // and entity type. A shorter line throws. For a repeated query id, the later line wins.
    try for(line <- annoSource.getLines()) {
      val chunks = line.split("\t")
      queryIdToEnttType += (chunks(0) -> chunks(2))
      queryIdToNodeId += (chunks(0) -> chunks(1))
    } finally annoSource.close()

    val queryReader = new TacQueryReader(new TacQueryProcessor {
      override def processQuery(q: TacQuery): Unit = {
        // A query with no annotation row gets an empty entity type rather than failing.
        val enttype: String = queryIdToEnttType.getOrElse(q.getQueryId, "")
        // Node id precedence is the query's entity, then the node id from the query file, then the
        // annotation node id, then an empty string.
        val nodeId = if(q.getQueryEntity == null) {
          if(q.getQueryNodeId == null) queryIdToNodeId.getOrElse(q.getQueryId,"")
          else q.getQueryNodeId
        } else q.getQueryEntity
        val fixedQ = new TacELQueryImpl(q.getQueryDocId, enttype,
          q.getQueryId, q.getQueryName, nodeId)
        queries += fixedQ
      }
    }, queryFile)
    // This call drives processQuery, so the buffer is complete only after it returns.
    queryReader.readQueryFile()
    return queries
  }

  def allQueries[RawQuery >: TacELQueryImpl <: ELQuery]:Seq[RawQuery] = {
    // Concatenates 2010 train, test, 2009 train and 2010 eval queries. The 2012 files are not
    // included here.
    var queries =  loadQueries[RawQuery](anno2010TrainFile,query2010TrainFile)
    queries ++= loadQueries[RawQuery](annoTestFile,queryTestFile)
    queries ++= loadQueries[RawQuery](anno2009TrainFile,query2009TrainFile)
    queries ++= loadQueries[RawQuery](anno2010EvalFile,query2010EvalFile)
    return queries
  }

  def trainQueries[RawQuery >: TacELQueryImpl <: ELQuery]:Seq[RawQuery] = {
    // Training data is the 2010 train set plus the 2010 eval set.
    var queries = loadQueries[RawQuery](anno2010TrainFile,query2010TrainFile)
    queries ++= loadQueries[RawQuery](anno2010EvalFile,query2010EvalFile)

    if(ConfInfo.restricTrainQueries) {
      println("restrictTrainQueries")
      val trainZipped = queries.zipWithIndex
      // Stride sampling: integer division, keeping every mod-th query by index. With 1000 queries
      // and numTrainQueries 300, mod is 3 and indices 0, 3, …, 999 survive, so 334 are kept rather
      // than 300. If numTrainQueries exceeds the query count, mod is 1 and all queries are kept.
      val mod = math.max(1, queries.length / ConfInfo.numTrainQueries)
      return trainZipped.filter(_ != null).filter(_._2 % mod == 0).map(_._1)
    } else
      return queries
  }

  def test2012Queries[RawQuery >: TacELQueryImpl <: ELQuery]:Seq[RawQuery] = {
    val queries = loadQueries[RawQuery](anno2012EvalFile,query2012EvalFile)
    if(ConfInfo.restricTestQueries) {
      println("restrictTestQueries")
      val testZipped = queries.zipWithIndex
      // Uses the same stride as trainQueries. For example, 500 queries with numTestQueries 200
      // give mod 2, so 250 queries are kept.
      val mod = math.max(1, testZipped.length / ConfInfo.numTestQueries)
      return testZipped.filter(_ != null).filter(_._2 % mod == 0).map(_._1)
    } else
      return queries
  }

  def testQueries[RawQuery >: TacELQueryImpl <: ELQuery]:Seq[RawQuery] = {
    val queries = loadQueries[RawQuery](annoTestFile,queryTestFile)
    if(ConfInfo.restricTestQueries) {
      println("restrictTestQueries")
      val testZipped = queries.zipWithIndex
      val mod = math.max(1, testZipped.length / ConfInfo.numTestQueries)
      return testZipped.filter(_ != null).filter(_._2 % mod == 0).map(_._1)
    } else
      return queries
  }

  /**
   * Train and test are loaded from different file pairs and are not drawn from one pool.
   */
  def splitQueries[RawQuery >: TacELQueryImpl <: ELQuery](): (Seq[RawQuery],Seq[RawQuery]) = {
    val train = trainQueries[RawQuery]
    val test = testQueries[RawQuery]
    return (train,test)
  }

}

// loads the TAC test queries and splits them according to criterion
object TacCrossValQueryLoader extends QueryLoader {

  val queryFile = elTestQueryFile
  val annoFile = elTestAnnoFile

  override def allQueries[RawQuery >: TacELQueryImpl <: ELQuery]: Seq[RawQuery] = {

    val allQueries = ListBuffer.empty[RawQuery]
    val queryIdToEnttType = new mutable.HashMap[String, String]

    val queryIdToNodeId = new mutable.HashMap[String, String]
    val annoSource = Source.fromFile(annoFile)
    try for (line <- annoSource.getLines()) {
      val chunks = line.split("\t")
      queryIdToEnttType += (chunks(0) -> chunks(2))
      queryIdToNodeId   += (chunks(0) -> chunks(1))
    } finally annoSource.close()
    val queryReader = new TacQueryReader(new TacQueryProcessor {
      override def processQuery(q: TacQuery): Unit = {
        // Unlike the competition loader, this uses map apply, so a query id missing from the
        // annotation file throws NoSuchElementException.
        val enttype: String = queryIdToEnttType(q.getQueryId)
        val nodeId = if (q.getQueryEntity == null) {
          if (q.getQueryNodeId == null) queryIdToNodeId(q.getQueryId)
          else q.getQueryNodeId
        } else q.getQueryEntity
        val fixedQ = new TacELQueryImpl(q.getQueryDocId, enttype,
          q.getQueryId, q.getQueryName, nodeId)
        allQueries += fixedQ
      }
    }, queryFile)
    queryReader.readQueryFile()

    return allQueries
  }

  def splitQueries[RawQuery >: TacELQueryImpl <: ELQuery](criterion: RawQuery => Boolean): (Seq[RawQuery], Seq[RawQuery]) = {

    // A query goes to train when criterion is true and to test otherwise. Each allQueries call
    // rereads both files.
    var train = allQueries[RawQuery].filter(criterion)
    var test  = allQueries[RawQuery].filter(!criterion(_))

    // TODO put this in super class
    train = if(ConfInfo.restricTrainQueries) {
      println("restrictTrainQueries")
      // Truncates to the first numTrainQueries in load order, rather than using the stride
      // sampling of the competition loader.
      train.take(ConfInfo.numTrainQueries)
    } else train

    test  = if(ConfInfo.restricTestQueries) {
      println("restrictTestQueries")
      test.take(ConfInfo.numTestQueries)
    } else test

    println("train size = "  + train.length + ". test size = " + test.length + ".")

    return  (train,test)
  }

}
