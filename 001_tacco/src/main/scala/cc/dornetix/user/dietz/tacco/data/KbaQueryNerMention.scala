package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.nlp.NerLineReader
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlNerMention

/**
 * An entity mention in a KBA document. The full text is rebuilt from the NER data
 * stored with the document in the "kba" knowledge base.
 */

class KbaQueryNerMention(override val docId: String,
                              override val enttype: String,
                              override val queryId: String,
                              override val name: String,
                              override val nodeId: String,
                              override val isNuissance: Boolean = false,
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

  // KBA queries will have a Wikipedia entity as "ground truth" data (= input doc)
  override val source = "kba"
  /**
   * The document id doubles as the entity's Wikipedia title.
   */
  override lazy val groundTruthWikiTitle = Some(docId)

  /**
   * There is no source file, so any call to getFileName throws.
   */
  override def getFileName = throw new Error("I dont have filename for kba articles")

  override lazy val fullText = {
    val kbaSearcher : KnowledgeBaseSearcher =  KnowledgeBaseSearcher.getSearcher("kba")
    val r = kbaSearcher.getDocument(docId, true)
    // A document missing from the kba knowledge base yields empty text rather than failing.
    if (r == null) ""
    else {
      val nerData = r.metadata.get("nerData")
      val sents = NerLineReader.extractSentencesFromNerData(nerData)
      // Sentence texts rebuilt from the stored NER data are joined with single spaces.
      sents.map(_.text).mkString(" ")
    }
  }
}
