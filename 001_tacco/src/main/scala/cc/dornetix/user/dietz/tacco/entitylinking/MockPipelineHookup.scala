/*
 * Serves a small, fixed in-memory data set through the entity-linking pipeline hooks. The queries
 * are built once and split into training and test halves. Candidate lookup picks a hard-coded list
 * of Wikipedia entities by the query's exact name, and a NIL check reads the node id prefix.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}

trait MockPipelineHookup extends EntityLinkingPipelineHookup {

  case class MockQuery(override val name: String,
                       contextTermsX: Seq[String],
                       override val nodeId: String,
                       override val queryId: String = (math.random * Int.MaxValue).intValue.toString,
                       val enttype: String = "UNK",
                       val docId: String = "docid",
                       val fullText: String = "nothing to see",
                       val groundTruthWikiTitle: Option[String] = None,
                       val isNuissance: Boolean = false) extends TacELQuery {
    override lazy val contextTerms: Seq[String] = contextTermsX
  }

  case class MockEntity(title: String, wikipediaId: Int, tokens: Seq[String]) extends WikipediaEntity {
    def articleTextContent: String = ""

    val source: String = "wiki"
    def tacIds = Seq(tacId)
    val score: Double = 0.0
    def articleXmlMarkup: String = ""
    def metadata = Map()
    def tacId: String = wikipediaId.toString
    def stringId: String = wikipediaId.toString
    def fullText: String = "nothing to see"
    /**
     * Spaces become underscores, as in "Az Yet" to "Az_Yet"; the titles used below already have
     * none, so they pass through unchanged.
     */
    def wikipediaTitle: String = title.replaceAll(" ", "_")
  }

  type RawQuery = TacELQuery
  type RawEntity = WikipediaEntity

  val loadQueries: Seq[RawQuery] = {
    Seq(
      MockQuery("AZ", Seq("text", "text", "text", "and", "out", "movie", "movie", "movie"), "470197"),
      MockQuery("AZ", Seq("kerry", "police"), "21883824"),
      MockQuery("AUSTRALIA", Seq("the", "rahman", "who"), "4689264"),
      MockQuery("AUSTRALIA", Seq("the", "group", "theory"), "4689264"),
      MockQuery("MAUSTRALIA", Seq("the", "group", "theory"), "4689264")
    )
  }
  /**
   * With five queries, 5 / 2 = 2, so the two "AZ" queries train and the remaining three test.
   */
  val (loadTrainQueries, loadTestQueries) = loadQueries.splitAt(loadQueries.length / 2)

  def findCandidateEntities(query: RawQuery, numCands: Int): Seq[RawEntity] = {
    // Matching is exact and ignores numCands, so "MAUSTRALIA" falls through to an empty list.
    query.name match {
      case a if a == "AZ" => Seq(
        MockEntity("Az_Yet", 2481474, Seq("yet", "az", "az", "az", "az", "group")),
        MockEntity("Ali_az-Zahir", 2093016, Seq("zahir", "az", "az", "ali")),
        MockEntity("AZ_(rapper)", 470197, Seq("az", "and", "album"))
      )
      case a if a == "AUSTRALIA" => Seq(
        MockEntity("Australia_national_cricket_team", 374833, Seq("australians", "team")),
        MockEntity("Australia", 4689264, Seq("australias", "australian", "commonwealth"))
      )
      case _ => Seq()
    }
  }

  def isTrueCandidate(query: RawQuery, candidate: RawEntity): Boolean = {
    false
  }
  /**
   * None of the loaded node ids starts with "NIL", so every loaded query counts as non-NIL.
   */
  def isNilQuery(query: RawQuery): Boolean = query.nodeId.startsWith("NIL")
}
