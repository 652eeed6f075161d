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

class DocumentEntityMention(override val docId: String,
                                 override val enttype: String,
                                 override val queryId: String,
                                 override val name: String,
                                 override val nodeId: String,
                                 override val isNuissance: Boolean = true,
                                 val nlpData: NlpXmlMention,
                                 val corefChain: Seq[NlpXmlNerMention] = Seq())
               extends TacELQueryImpl(docId, enttype, queryId, name, nodeId, isNuissance){

  /**
   * The document itself is the query, so no title is known; this also ignores
   * groundTruthWikiTitleOption.
   */
  override lazy val groundTruthWikiTitle = None

  // Value equality over all fields, as a case class has it; the query's fields are compared by
  // TacELQueryImpl.
  override def canEqual(that: Any): Boolean = that.isInstanceOf[DocumentEntityMention]
  override def equals(that: Any): Boolean = that match {
    case o: DocumentEntityMention => super.equals(o) && nlpData == o.nlpData && corefChain == o.corefChain
    case _ => false
  }
  override def hashCode: Int = (super.hashCode, nlpData, corefChain).hashCode
}

object DocumentEntityMention {
  def apply(docId: String, enttype: String, queryId: String, name: String, nodeId: String, isNuissance: Boolean = true,
            nlpData: NlpXmlMention, corefChain: Seq[NlpXmlNerMention] = Seq()): DocumentEntityMention =
    new DocumentEntityMention(docId, enttype, queryId, name, nodeId, isNuissance, nlpData, corefChain)
}
