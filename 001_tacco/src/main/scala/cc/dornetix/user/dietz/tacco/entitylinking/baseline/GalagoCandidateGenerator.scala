package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import java.io.{File, FileWriter}

import cc.dornetix.user.dietz.tacco.data.{ELQuery, GalagoWikipediaEntity, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.KnowledgeBaseSearcher
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Candidate entities of a query from the knowledge base's Galago index, searched with the query's
 * name. The candidates are kept in the run file galagoRunDir + key + ".run", one line per candidate
 * "queryId:name wikiId title score tacId1,tacId2 source" (blanks of the name as '_'): with useCache,
 * a query found there is not searched again and new results are appended; with parseClueWeb, candidates come from the run
 * file only. An index document's metadata gives wikiId and the comma separated tacIds.
 */
class GalagoCandidateGenerator[RawQuery <: ELQuery, RawEntity <: WikipediaEntity](key: String = ConfInfo.candidateFileKey,
                                                                                   parseClueWeb: Boolean = ConfInfo.candsFromRunFile,
                                                                                   useCache: Boolean = true)
  extends CandidateGenerator[RawQuery, RawEntity] {

  lazy val galagoSearcherTacKb: KnowledgeBaseSearcher = KnowledgeBaseSearcher.getSearcher()

  val runFile = new File(ConfInfo.galagoRunDir + key + ".run")

  private lazy val runCandidates: mutable.Map[String, Seq[GalagoWikipediaEntity[ELQuery]]] = {
    val m = new mutable.LinkedHashMap[String, Seq[GalagoWikipediaEntity[ELQuery]]]
    if ((useCache || parseClueWeb) && runFile.exists) {
      val src = scala.io.Source.fromFile(runFile, "UTF-8")
      try src.getLines().map(_.split("\\s+")).filter(_.length == 6).foreach(d => m(d(0)) = m.getOrElse(d(0), Seq()) :+
        new GalagoWikipediaEntity[ELQuery](d(2), d(1).toInt, Map(), d(3).toDouble, galagoSearcherTacKb,
          d(4).split(",").filter(_ != "-"), d(5)))
      finally src.close()
    }
    m
  }

  def findCandidateEntities(query: RawQuery, numCands: Int): Seq[RawEntity] = synchronized {
    val runKey = query.queryId + ":" + query.name.trim.replaceAll("\\s+", "_")
    val cands = runCandidates.get(runKey) match {
      case Some(cached) => cached
      case None if parseClueWeb => Seq()
      case None =>
        val found = galagoSearcherTacKb.search(new edu.umass.ciir.memindex.Query(query.queryId, query.name, numCands))
          .map(r => toEntity(r.document, r.score))
        if (useCache) {
          runCandidates(runKey) = found
          runFile.getAbsoluteFile.getParentFile.mkdirs()
          val w = new FileWriter(runFile, true)
          found.foreach(c => w.write(runKey + " " + c.wikipediaId + " " + c.wikipediaTitle + " " + c.score + " " +
            (if (c.tacIds.isEmpty) "-" else c.tacIds.mkString(",")) + " " + c.source + "\n"))
          w.close()
        }
        found
    }
    cands.take(numCands).asInstanceOf[Seq[RawEntity]]
  }

  /** The knowledge-base entity of the query's ground-truth title, if the index has it. */
  def getTacOracleAsWikiResult(query: RawQuery): Option[RawEntity] =
    query.groundTruthWikiTitle.flatMap(getDocumentAsEntity).asInstanceOf[Option[RawEntity]]

  def getDocumentAsEntity(title: String): Option[WikipediaEntity] =
    Option(galagoSearcherTacKb.getDocument(title, false)).map(r => toEntity(r.document, 0.0))

  private def toEntity(doc: org.lemurproject.galago.core.parse.Document, score: Double) = {
    val metadata = doc.metadata.asScala.toMap
    new GalagoWikipediaEntity[ELQuery](doc.identifier, metadata.get("wikiId").map(_.toInt).getOrElse(0), metadata, score,
      galagoSearcherTacKb, metadata.get("tacIds").toSeq.flatMap(_.split(",")).filter(_.nonEmpty))
  }

  def close(): Unit = galagoSearcherTacKb.close()
}
