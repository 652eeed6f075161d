package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.nlp.NlpData.{NlpXmlMention, NlpXmlNerMention}

/**
 *
 * We use the document as a query, so that we can apply entity linking systems to documents.
 *
 * We have the additional notion of a coref chain. This should reflect mentions that belong to
 * the same entity. Mentions in a coref chain can be used to collect more evidence for the
 * entity linker.
 *
 * The Wikipedia title of the entity is missing at query time.
 */

case class DocumentEntityMention(override val docId: String,
                                 override val enttype: String,
                                 override val queryId: String,
                                 override val name: String,
                                 override val nodeId: String,
                                 override val isNuissance: Boolean = true,
                                 nlpData: NlpXmlMention,
                                 corefChain: Seq[NlpXmlNerMention] = Seq())
               extends TacELQueryImpl(docId, enttype, queryId, name, nodeId, isNuissance){

  /**
   * The document itself is the query, so no title is known; this also ignores
   * groundTruthWikiTitleOption.
   */
  override lazy val groundTruthWikiTitle = None
}
