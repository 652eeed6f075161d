package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.PrintConfInfo
import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
 * Reads the TAC source document ids from "tacsourceids.txt", writes the NLP extraction script
 * and prints a placeholder query for every document.
 */
object ExtractTacSourcePipeline extends TacPipelineHookup {
  val ex = cc.dornetix.user.dietz.tacco.nlp.NlpExtractor

  def convertToQueries(docIds: Seq[String]): Seq[RawQuery] = {
    // Only the document id varies; every other field of the query is a fixed placeholder.
    docIds.map(docId => new TacELQueryImpl(docId, "UNK", "dontcare", "", "NIL"))
  }

  def main(args: Array[String]) {
    if (ConfInfo.filterNoNlpInfo)
      throw new Error("ConfInfo.filterNoNlpInfo has to be false")

    val docidFile = "tacsourceids.txt"
    // Each line, blank ones included, becomes one document id, in file order.
    val source = scala.io.Source.fromFile(docidFile)
    val docIds = try source.getLines().toList finally source.close()

    ex.createExtractScript()

    PrintConfInfo.print()
    convertToQueries(docIds).foreach(println)
  }
}
