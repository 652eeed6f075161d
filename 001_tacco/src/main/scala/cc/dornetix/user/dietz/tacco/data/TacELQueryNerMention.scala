package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.data.IdMap.tacId2WikiTitleMap
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlNerMention

/**
 * An entity mention inside a document query. Full text, file name and context terms are
 * taken from the document query.
 */

class TacELQueryNerMention(override val docId : String,
                           override val enttype: String,
                           override val queryId: String,
                           override val name: String,
                           override val nodeId: String,
                           override val isNuissance: Boolean = false,
                           val documentQuery: TacELQuery2,
                           val origTacQuery: Option[TacELQuery2],
                           val corefChain: Seq[NlpXmlNerMention])
  extends TacELQueryImpl(docId, enttype, queryId, name, nodeId, isNuissance) {

  // TacQueries will have a tac identifier for a Wikipedia entity as "ground truth" data or None if its a nuissance entity
  override lazy val groundTruthWikiTitle = {
    // An explicit option wins, even Some(None).
    if(groundTruthWikiTitleOption.isDefined)
      groundTruthWikiTitleOption.get
    else
      // An empty node id gives None without consulting the map.
      if(nodeId == ""){
        None
      } else {
        tacId2WikiTitleMap.get(nodeId)
      }
  }

  /**
   * Text, file name and context come from the enclosing document query, whose lazy values are
   * computed once and shared by all its mentions.
   */
  override lazy val fullText = documentQuery.fullText
  override def getFileName = documentQuery.getFileName

  override lazy val contextTerms = documentQuery.contextTerms

  // Value equality over all fields, as a case class has it; the query's fields are compared by
  // TacELQueryImpl.
  override def canEqual(that: Any): Boolean = that.isInstanceOf[TacELQueryNerMention]
  override def equals(that: Any): Boolean = that match {
    case o: TacELQueryNerMention => super.equals(o) && documentQuery == o.documentQuery &&
      origTacQuery == o.origTacQuery && corefChain == o.corefChain
    case _ => false
  }
  override def hashCode: Int = (super.hashCode, documentQuery, origTacQuery, corefChain).hashCode
}
