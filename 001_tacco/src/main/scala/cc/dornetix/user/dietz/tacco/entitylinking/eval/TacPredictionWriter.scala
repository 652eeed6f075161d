package cc.dornetix.user.dietz.tacco.entitylinking.eval

object TacPredictionWriter {

  /**
   * The top-1 answer of a query: its TAC KB id and Wikipedia title, both None for NIL.
   */
  case class LinkerQueryPrediction(queryId: String, queryName: String, entityType: String,
                                   tacId: Option[String], wikiTitle: Option[String], score: Double = 0.0)
}
