/*
 * A Wikipedia entity candidate that carries its title, id, metadata, mutable score and rank, and
 * the searcher used to load its article. Article text and tokens are fetched lazily on first
 * access, so building many candidates costs no document fetches.
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.util.WikiXmlTextExtractor
import cc.dornetix.user.dietz.tacco.util.ConfInfo

class GalagoWikipediaEntity[T <: ELQuery](val wikipediaTitle : String,
                                      val wikipediaId : Int,
                                      val metadata : Map[String, String],
                                      var score : Double,
                                      val galago : KnowledgeBaseSearcher,
                                      val tacIds : Seq[String],
                                      val source : String = "wiki",
                                      var rank : Int = -1) extends WikipediaEntity {

  /**
   * Takes the first TAC id; with no ids this returns an empty string.
   */
  def tacId : String = tacIds.headOption.getOrElse("")
  lazy val title = wikipediaTitle
  lazy val stringId = tacId
  /**
   * The text block of the article that the searcher holds under the title, fetched once.
   */
  lazy val fullText = WikiXmlTextExtractor.extractText(galago.getDocument(wikipediaTitle, ConfInfo.fetchGalagoParsedDocument).document)
  /**
   * Normalizes fullText, so first access here also fetches the document.
   */
  lazy val tokens = TextNormalizer.contextPlainFromString(fullText)
}
