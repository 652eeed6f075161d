// Stand-in for the Illinois wikifier's TAC id manager (TAC.TacEngEntityLinking), written from this
// project's callers (tacco.wikifier.CustomWikifier): maps Wikipedia titles to TAC KB entity ids.
package TAC.TacEngEntityLinking

class WikititleTacEntityIdManager(titleToTacId: Map[String, String]) {
  /** The TAC id of a title, null when the KB has none (a NIL answer). */
  def getEntityId(title: String): String = titleToTacId.getOrElse(title, null)
}
