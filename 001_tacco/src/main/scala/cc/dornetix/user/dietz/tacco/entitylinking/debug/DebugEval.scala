/*
 * Prints a tab-separated table of the wrong predictions in an evaluation file, keeping only
 * queries that have a ground truth. Each printed row adds the query's text and document from the
 * loaded test queries, and the predicted id is mapped to a wiki title.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.debug

import java.io.File

import cc.dornetix.user.dietz.tacco.data.IdMap
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TacCompetitionQueryLoader

import scala.io.Source

object DebugEval {

  def main(args: Array[String]) {

    val evalFile = "/Users/jdoe/prelim/tac-competition/a-eval.txt"

    val evalF = new File(evalFile)

    val testQueries = TacCompetitionQueryLoader.testQueries
    // Keyed by query id; if an id appears twice, the later query wins because toMap keeps the last
    // pair.
    val querymap = testQueries.map(q => q.queryId -> q).toMap

    println("reading file " + evalF.getAbsolutePath)
    println("queryId\tqueryText\toptGroundTruth\tpredWikiTitle\tisCorrect\tqueryDoc")
    println("=======\t=========\t==============\t=============\t=========\t========")

    val source = Source.fromFile(evalF)
    // Lines not starting with "EL" are skipped, and the finally closes the source even if a lookup
    // below throws.
    try for (line <- source.getLines()
         if line.startsWith("EL")
    ) {
      val chunks: Array[String] = line.split("\t")
      val queryId = chunks(0)
      val optGroundTruth = chunks(1)
      val predict = chunks(2)
      val isCorrect = chunks(3) // judgment of whether the prediction is correct.
      val isTrueNilX = chunks(4)

      // Rows whose ground truth reads "None" in any case are skipped, and only an exact "false"
      // judgment prints.
      if (!optGroundTruth.equalsIgnoreCase("None"))
        if (isCorrect == "false") {

          // querymap(queryId) throws if the id is not a test query, which ends the run.
          val queryText = querymap(queryId).name
          val queryDoc = querymap(queryId).docId
          // For example, "NIL0042" prints as "NIL", and an id missing from the map prints as
          // "unknownTitle(E1)".
          val predWikiTitle = if (predict.toLowerCase.startsWith("nil")) "NIL" else
            IdMap.tacId2WikiTitleMap.getOrElse(predict, "unknownTitle(" + predict + ")")

          println(queryId + "\t" + queryText + "\t" + optGroundTruth + "\t" + predWikiTitle + "\t" + isCorrect + "\t" + queryDoc)

        }
    } finally source.close()
  }

}
