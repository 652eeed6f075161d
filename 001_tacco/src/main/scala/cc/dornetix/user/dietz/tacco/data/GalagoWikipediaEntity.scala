package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher

/**
 * score and rank are mutable; rank stays -1 until assigned.
 */
class GalagoWikipediaEntity[T <: ELQuery](val wikipediaTitle : String,
                                      val wikipediaId : Int,
                                      val metadata : Map[String, String],
                                      var score : Double,
                                      val galago : KnowledgeBaseSearcher,
                                      val tacIds : Seq[String],
                                      val source : String = "wiki",
                                      var rank : Int = -1) extends WikipediaEntity {

  /**
   * Only the first TAC id is used. An empty tacIds gives an empty string, which stringId returns
   * too.
   */
  def tacId : String = tacIds.headOption.getOrElse("")
  lazy val title = wikipediaTitle
  lazy val stringId = tacId
}
