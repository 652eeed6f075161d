/*
 * Rebuilds queries and entities from flat deserialized fields and casts them to the type
 * parameters. A query carrying NLP data becomes a document mention; one without becomes a plain
 * query. Entities are wrapped around a shared knowledge-base searcher.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.prep

import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlMention


class DeserialFactories[RawQuery <: TacELQuery, RawEntity <: WikipediaEntity] {

  /**
   * MockEntity's tacId is the first of tacIds, or "" when there are none.
   */
  case class MockEntity(title: String, wikipediaId: Int, tacIds: Seq[String], score: Double, source: String) extends WikipediaEntity {
    def wikipediaTitle: String = title

    def metadata: Map[String, Nothing] = Map()

    def tokens: Seq[String] = title.split(" ")

    def tacId: String = tacIds.headOption.getOrElse("")

    def stringId: String = ""

    def fullText: String = title

    override def toString: String = s"$title, ${tacIds.mkString(",")} ($tacId),$score, $source"
  }

  /**
   * With nlpData, nodeId and groundTruthWikiTitle are dropped and isNuissance is forced to true.
   * The cast to a type parameter is unchecked under erasure, so a mismatch fails only where the
   * result is used.
   */
  def deserialQuery(queryId: String, docId: String, name: String, enttype: String, nodeId: String, isNuissance: Boolean, groundTruthWikiTitle: Option[String], nlpData: Option[NlpXmlMention]): RawQuery = {
    nlpData match {
      case None => TacELQueryImpl(docId, enttype, queryId, name, nodeId, isNuissance, groundTruthWikiTitleOption = Some(groundTruthWikiTitle))
      case Some(x) => DocumentEntityMention(docId, enttype, queryId, name, "", isNuissance = true, nlpData = x)
    }
  }.asInstanceOf[RawQuery]

  /**
   * Lazy, so the searcher is created on the first deserialEntity call and then reused.
   */
  lazy val kbs = KnowledgeBaseSearcher.getSearcher()

  def deserialEntity(entityId: String, wikipediaId: Int, wikipediaTitle: String, tacIds: Array[String],
                     score: Double, source: String): RawEntity = new GalagoWikipediaEntity(wikipediaTitle = wikipediaTitle, wikipediaId = wikipediaId, metadata = Map(),
    score = score, galago = kbs, tacIds = tacIds, source = source).asInstanceOf[RawEntity]
}

/**
 * Fixes both type parameters for callers that need no custom query or entity types.
 */
object DeserialFactory extends DeserialFactories[TacELQueryImpl, WikipediaEntity]
