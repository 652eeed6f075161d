package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import scala.io.Source

object TacLinkingEvaluator {

  /**
   * The TAC annotation file (lines query id TAB KB id or NILnnn TAB entity type) as query id -> KB id.
   */
  def loadGoldStandardFile(filename: String): Map[String, String] = {
    val source = Source.fromFile(filename)
    try source.getLines().map(_.split("\t")).map(chunks => chunks(0) -> chunks(1)).toMap
    finally source.close()
  }
}
