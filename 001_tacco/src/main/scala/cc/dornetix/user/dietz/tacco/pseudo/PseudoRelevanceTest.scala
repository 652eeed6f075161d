/*
 * Runs one fixed sentence as a query against the "pseudorel" knowledge base searcher, then prints
 * the full text of each hit's document. Each hit's identifier is mapped to a relative filename
 * through TacFileMap and read from under RedisInfo.sourceDir. Hits without a mapping are reported
 * on stderr.
 */
package cc.dornetix.user.dietz.tacco.pseudo

import java.io.File

import cc.dornetix.user.dietz.tacco.data.TacFileMap
import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import edu.umass.ciir.memindex.Query

import scala.io.Source

object PseudoRelevanceTest {

  def main(args: Array[String]) {
    val kbs = KnowledgeBaseSearcher.getSearcher(
      "pseudorel"
      , ConfInfo.galagoPseudoJsonParameterFile
      , ConfInfo.galagoUseLocalIndex
      , ConfInfo.galagoSrv
      , ConfInfo.galagoPseudoPort
      , ConfInfo.pseudoQueryType
      , "pseudorelevance")
    val rawquery = "Amherst is a small university town in Massachusetts, U.S.A."

    // The query id is "1", and at most ConfInfo.maxCandidatesPseudo results are asked for.
    val results = kbs.search(new Query("1", rawquery, ConfInfo.maxCandidatesPseudo))
    results.foreach(r => {
      val tacDocId = r.identifier
      TacFileMap.docIdToFilenameMap.get(tacDocId) match {
        case Some(relFilename) => {
          val absFilename = RedisInfo.sourceDir + File.separator + relFilename

          val source = Source.fromFile(absFilename)
          // getLines drops line terminators, and rejoining with "\n" leaves no trailing newline.
          val fullText: String = source.getLines().mkString("\n")
          source.close()

          println("\n\n----- " + tacDocId + " -----")
          println(fullText)
        }
        case None => System.err.println("Could not find filename for tac docid " + tacDocId)
      }
    })
    // The searcher is closed only after every result has been printed.
    kbs.close()
  }
}
