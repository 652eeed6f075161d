package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.util.ConfInfo
import edu.umass.ciir.memindex.Query
import org.lemurproject.galago.core.parse.Document
import org.lemurproject.galago.core.retrieval.LocalRetrieval

import scala.collection.mutable

/**
 * Searches a Galago index of the knowledge base (or of another collection, by name). The JSON
 * parameter file maps index names to index files, e.g.
 * {"index": {"tackb": "data/index/kb.trectext", "pseudorelevance": "data/index/source.trectext"}, "mu": 1500}.
 * Only a local index is searched; every query type is ranked by query likelihood.
 */
class KnowledgeBaseSearcher(val name: String, jsonParameterFile: String, useLocalIndex: Boolean, srv: String,
                            port: Int, queryType: String, indexName: String) {
  /** Opened on first use. */
  lazy val index: LocalRetrieval = {
    if (!useLocalIndex) throw new Error("No Galago server at " + srv + ":" + port + " here; set galagoUseLocalIndex=true")
    val params = scala.io.Source.fromFile(jsonParameterFile, "UTF-8").mkString
    val path = ("\"" + indexName + "\"\\s*:\\s*\"([^\"]*)\"").r.findFirstMatchIn(params)
      .getOrElse(throw new Error("No index \"" + indexName + "\" in " + jsonParameterFile)).group(1)
    val mu = "\"mu\"\\s*:\\s*([0-9.]+)".r.findFirstMatchIn(params).map(_.group(1).toDouble).getOrElse(1500.0)
    new LocalRetrieval(path, mu)
  }

  /** The document of that name, null when the index lacks it; parsed adds its terms and tags. */
  def getDocument(id: String, parsed: Boolean): KnowledgeBaseSearcher.SearchResult =
    Option(index.getDocument(id, parsed)).map(d => KnowledgeBaseSearcher.SearchResult(d.identifier, 0.0, d)).orNull

  /** How often the term stands in that field in the whole index. */
  def getFieldTermCount(term: String, field: String): Long = index.fieldTermCount(term, field)

  def search(q: Query): Seq[KnowledgeBaseSearcher.SearchResult] =
    index.runQuery(q.text, q.numResults).map(s =>
      KnowledgeBaseSearcher.SearchResult(s.documentName, s.score, index.getDocument(s.documentName, false)))

  def close(): Unit = KnowledgeBaseSearcher.synchronized(KnowledgeBaseSearcher.searchers.remove(name))
}

object KnowledgeBaseSearcher {

  case class SearchResult(identifier: String, score: Double, document: Document) {
    def metadata = document.metadata
  }

  private[entitylinking] val searchers = new mutable.HashMap[String, KnowledgeBaseSearcher]

  /** The searcher of the TAC knowledge base. */
  def getSearcher(): KnowledgeBaseSearcher = getSearcher("tackb")

  def getSearcher(name: String): KnowledgeBaseSearcher = getSearcher(name, ConfInfo.galagoPseudoJsonParameterFile,
    ConfInfo.galagoUseLocalIndex, ConfInfo.galagoSrv, ConfInfo.galagoPseudoPort, ConfInfo.candidateQueryType, name)

  /** One searcher per name, opened on first use and kept until it is closed. */
  def getSearcher(name: String, jsonParameterFile: String, useLocalIndex: Boolean, srv: String, port: Int,
                  queryType: String, indexName: String): KnowledgeBaseSearcher = synchronized {
    searchers.getOrElseUpdate(name, new KnowledgeBaseSearcher(name, jsonParameterFile, useLocalIndex, srv, port, queryType, indexName))
  }
}
