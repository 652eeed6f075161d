/*
 * Reads the ranking file eval.rank and looks up each line starting with "EL" in the test and train
 * queries by query id. It counts each prediction's rank within its query's run of lines. It prints
 * tab-separated rows only for non-NIL queries whose first prediction was wrong.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.debug

import java.io.File

import cc.dornetix.user.dietz.tacco.data.IdMap
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TacCompetitionQueryLoader

import scala.io.Source

object DebugRanking {

  def main(args:Array[String]): Unit = {

    val evalFile = "./eval.rank"
    val evalF = new File(evalFile)

    val testQueries = TacCompetitionQueryLoader.testQueries
    val trainQueries = TacCompetitionQueryLoader.trainQueries
    // If an id is in both sets, toMap keeps the train query because later entries win.
    val querymap = (testQueries ++ trainQueries).map(q => q.queryId -> q).toMap

    println("reading file " + evalF.getAbsolutePath)
    val source = Source.fromFile(evalF)
    val lines = source.getLines()

    println("queryId\tqueryText\tcorrectTac\tisCorrectStr\trank\tpredict\tpredWikiTitle\trankScore\tisnil\tnilscore\tqueryDoc")
    println("=======\t=========\t==========\t============\t====\t=======\t=============\t=========\t=====\t========\t========")

    // the first line of each query's block is its top-1 prediction
    var lastQueryId = ""
    var correctTop1 = false
    var rank = 1
    // The finally block closes the source even when a lookup or split throws.
    try for (line <- lines if line.startsWith("EL")){
      // Each line needs at least five whitespace-separated fields, or indexing throws.
      val chunks = line.split("\\s+")
      val queryId = chunks(0)
      val predict = chunks(1)
      val rankScore = chunks(2)
      val isNil = chunks(3)
      val nilScore = chunks(4)

      val query = querymap(queryId)
      val correctTac = query.nodeId
      val isNilQuery = correctTac.toLowerCase.startsWith("nil")
      val isCorrect = correctTac.equals(predict)
      val isCorrectStr = if (isCorrect) "***" else "   "

      // A new block starts only when the id changes, so a query's lines must be adjacent. For ids
      // A, A, B, A the ranks are 1, 2, 1, 1.
      val isTop1 = !lastQueryId.equals(queryId)
      if (isTop1){
        lastQueryId = queryId
        correctTop1 = isCorrect
        rank = 1
      }
      else {
        rank += 1
      }

      // correctTop1 is set from the block's first line, so a missed query prints every one of its
      // lines. The correct one is marked *** at its rank.
      if(!correctTop1 && !isNilQuery) {
        val queryText = query.name
        val queryDoc = query.docId
        val predWikiTitle = IdMap.tacId2WikiTitleMap.getOrElse(predict, "unknownTitle")
        println(queryId + "\t" + queryText + "\t" + correctTac + "\t" + isCorrectStr + "\t" + rank + "\t" + predict + "\t" + predWikiTitle + "\t" + rankScore + "\t" + isNil + "\t" + nilScore + "\t" + queryDoc)
      }
    } finally source.close()
  }

}
