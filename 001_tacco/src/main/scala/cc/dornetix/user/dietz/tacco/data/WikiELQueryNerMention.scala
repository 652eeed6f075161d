package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.util.WikiXmlTextExtractor
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlNerMention

/**
 * An entity mention in a Wikipedia article. The full text is extracted from the article
 * in the knowledge base.
 */

class WikiELQueryNerMention(override val docId: String,
                                 override val enttype: String,
                                 override val queryId: String,
                                 override val name: String,
                                 override val nodeId: String,
                                 override val isNuissance: Boolean = false,
                                 documentWiki: WikipediaEntity,
                                 override val origTacQuery: Option[TacELQuery2],
                                 override val corefChain: Seq[NlpXmlNerMention])
  extends TacELQueryNerMention(
    docId,
    enttype,
    queryId,
    name,
    nodeId,
    isNuissance,
    TacELQueryImpl(docId, enttype, queryId, name, nodeId, isNuissance),
    origTacQuery,
    corefChain) {

  // WIKI queries will have a Wikipedia entity as "ground truth" data (= input doc)
  override val source = "wiki"
  /**
   * The article id doubles as the entity's Wikipedia title.
   */
  override lazy val groundTruthWikiTitle = Some(docId)

  /**
   * There is no source file, so any call to getFileName throws.
   */
  override def getFileName = throw new Error("I dont have filename for wiki articles")

  override lazy val fullText = {
    // Uses the default searcher, not the named "kba" one.
    val searcher = KnowledgeBaseSearcher.getSearcher()
    val document = searcher.getDocument(docId, true).document
    // The article markup is first reduced to plain text, then normalized.
    TextNormalizer.normalizeText(WikiXmlTextExtractor.extractText(document))
  }
}
