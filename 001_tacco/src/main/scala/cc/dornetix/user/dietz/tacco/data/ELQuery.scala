package cc.dornetix.user.dietz.tacco.data

/**
 * Common shape of an entity linking query: a named mention inside one document.
 */
trait ELQuery extends DataMention {
  def docId: String
  def queryId: String
  def name: String
  def nodeId: String
  // In case of NIL queries and other special cases, this can be None (e.g. for NIL queries)
  def groundTruthWikiTitle: Option[String]
}
