/*
 * Lists every ranked candidate of each query whose gold answer is NIL when that query's top-ranked
 * line has a nil flag that disagrees. The ranking file is split on whitespace, and one query's
 * lines are expected to follow each other. State carried across lines (the last query id, the rank
 * and the top-1 nil verdict) decides which lines print, and the distinct texts of printed queries
 * are listed at the end.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.debug

import java.io.File

import cc.dornetix.user.dietz.tacco.data.IdMap
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TacCompetitionQueryLoader

import scala.collection.mutable
import scala.io.Source

object DebugNilPredict {

  def main(args: Array[String]) {

    val evalFile = "/Users/jdoe/prelim/tacco/crossresult/na-eval.rank"

    println(evalFile)

    val evalF = new File(evalFile)

    val testQueries = TacCompetitionQueryLoader.testQueries
    val trainQueries = TacCompetitionQueryLoader.trainQueries
    // Test and train queries are merged so that ids from either set resolve; on a duplicate id,
    // the train entry wins because toMap keeps the last pair.
    val querymap = (testQueries ++ trainQueries).map(q => q.queryId -> q).toMap

    println("reading file " + evalF.getAbsolutePath)
    val source = Source.fromFile(evalF)
    val lines = source.getLines()

    println("queryId\tqueryText\tcorrectTac\tisCorrectStr\trank\tpredict\tpredWikiTitle\trankScore\tisnil\tnilscore\tqueryDoc")
    println("=======\t=========\t==========\t============\t====\t=======\t=============\t=========\t=====\t========\t========")

    // A set, so a query printed at several ranks is listed only once at the end.
    val queryTexts = mutable.Set[String]()
    // The empty start makes the first "EL" line count as a new query.
    var lastQueryId = ""
    var correctTop1 = false
    var isCorrectNil = false
    var rank = 1

    try for (line <- lines
         if line.startsWith("EL")
    ) {
      val chunks: Array[String] = line.split("\\s+")
      val queryId = chunks(0)
      val predict = chunks(1)
      val rankScore = chunks(2)
      // parseBoolean gives true only for "true" in any case; anything else reads as false.
      val isNil = java.lang.Boolean.parseBoolean(chunks(3))
      val nilScore = chunks(4)
      // Throws if the id is in neither query set.
      val query = querymap(queryId)
      val correctTac = query.nodeId

      val isNilQuery = correctTac.toLowerCase.startsWith("nil")
      val correctTacName = if (isNilQuery) correctTac else IdMap.tacId2TacTitleMap.getOrElse(correctTac, "not found (" + correctTac + ")")

      val isCorrect = correctTac.equals(predict)
      val isCorrectStr = if (isCorrect) "***" else "   "

      // the first line of a new query holds its top-ranked prediction
      val isTop1 = lastQueryId != queryId
      if (isTop1) {
        lastQueryId = queryId
        correctTop1 = isCorrect
        // Set from the top-1 line only and kept for the query's later lines. For example, gold
        // NIL0001 with a top line flag of false gives false, so every line of that query prints.
        isCorrectNil = isNilQuery && isNil || !isNilQuery && !isNil
        rank = 1
      } else {
        // Counts lines since the query's first line; if a query's lines are split apart, its rank
        // restarts at 1.
        rank += 1
      }

      if (isNilQuery && !isCorrectNil) {
        val queryText = query.name
        val queryDoc = query.docId
        val predWikiTitle = IdMap.tacId2WikiTitleMap.getOrElse(predict, "unknownTitle")

        queryTexts += queryText
        println(queryId + "\t" + queryText + "\t" + correctTacName + "\t" + isCorrectStr + "\t" + rank + "\t" + predict + "\t" + predWikiTitle + "\t" + rankScore + "\t" + isNil + "\t" + nilScore + "\t" + queryDoc)
      }
    } finally source.close()

    println()
    println("queryTexts: " + queryTexts.mkString(", "))
  }

}
