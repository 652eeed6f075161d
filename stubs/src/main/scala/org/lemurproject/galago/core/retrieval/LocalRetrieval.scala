// Stand-in for a local Galago index (org.lemurproject.galago.core.retrieval), written from this
// project's callers. The index is a plain text file of documents in TREC text form:
//   <DOC>
//   <DOCNO>Bill_Clinton</DOCNO>
//   <wikiId>3356</wikiId>            (any further header line <key>value</key> is metadata)
//   <TEXT>
//   <title>Bill Clinton</title> <anchor-exact>Bill Clinton</anchor-exact> <text>William Jefferson ...</text>
//   </TEXT>
//   </DOC>
// It keeps all documents in memory and ranks them by query likelihood with Dirichlet smoothing.
package org.lemurproject.galago.core.retrieval

import org.lemurproject.galago.core.parse.{Document, Tag}
import scala.collection.JavaConverters._
import scala.collection.mutable

class LocalRetrieval(path: String, mu: Double) {
  import LocalRetrieval._

  private val header = "<([^>]+)>(.*)</\\1>".r

  val documents: Map[String, Document] = {
    val docs = mutable.LinkedHashMap[String, Document]()
    val lines = scala.io.Source.fromFile(path, "UTF-8")
    try {
      var meta = mutable.LinkedHashMap[String, String]()
      var text: mutable.ArrayBuffer[String] = null
      for (line <- lines.getLines()) line.trim match {
        case "<DOC>" => meta = mutable.LinkedHashMap(); text = null
        case "<TEXT>" if text == null => text = mutable.ArrayBuffer()
        case "</TEXT>" =>
        case "</DOC>" =>
          val doc = new Document(meta.getOrElse("DOCNO", ""), if (text == null) "" else text.mkString("\n"))
          meta.remove("DOCNO")
          doc.metadata.putAll(meta.asJava)
          process(doc)
          docs(doc.identifier) = doc
        case header(k, v) if text == null => meta(k) = v.trim
        case _ => if (text != null) text += line
      }
    } finally lines.close()
    docs.toMap
  }

  // term -> (document name -> term frequency)
  private val postings: Map[String, Map[String, Int]] = documents.values.toSeq.flatMap(d =>
    d.terms.asScala.groupBy(identity).map { case (t, ts) => (t, d.identifier, ts.size) }
  ).groupBy(_._1).map { case (t, ps) => t -> ps.map(p => p._2 -> p._3).toMap }
  private val termCounts: Map[String, Int] = postings.map { case (t, ps) => t -> ps.values.sum }
  private val collectionLength = termCounts.values.sum.toDouble

  /** The document of that name, with its terms and tags when parsed is true; null when there is none. */
  def getDocument(name: String, parsed: Boolean): Document = documents.get(name) match {
    case Some(d) if parsed => d
    case Some(d) =>
      val plain = new Document(d.identifier, d.text)
      plain.metadata = d.metadata
      plain
    case None => null
  }

  /**
   * The requested best documents for the query text, by query likelihood with Dirichlet smoothing:
   * the sum over query terms of log((tf + mu * cf / |C|) / (|D| + mu)). Query terms the collection
   * lacks are left out; only documents with at least one query term are ranked; ties go by name.
   */
  def runQuery(queryText: String, requested: Int): Seq[ScoredDocument] = {
    val qterms = tokenize(queryText).filter(termCounts.contains)
    val scored = qterms.flatMap(postings(_).keys).distinct.map { name =>
      (name, qterms.map(t => math.log((postings(t).getOrElse(name, 0) + mu * termCounts(t) / collectionLength) /
        (documents(name).terms.size + mu))).sum)
    }
    scored.sortBy(s => (-s._2, s._1)).take(requested).zipWithIndex.map { case ((name, score), i) =>
      new ScoredDocument(name, i + 1, score)
    }
  }

  /** How often the term stands in tags of that field, over all documents. */
  def fieldTermCount(term: String, field: String): Long = {
    val t = if (field.endsWith("-exact")) Seq(exactTerm(term)) else tokenize(term)
    if (t.isEmpty) 0L else documents.values.map { d =>
      d.tags.asScala.filter(_.name == field).map(tag =>
        d.terms.subList(tag.begin, tag.end).asScala.sliding(t.size).count(_ == t)).sum
    }.sum
  }
}

/** The tokenizer: a document's text becomes lower-case terms and <field> tags. */
object LocalRetrieval {
  private val tagPattern = "<(/?)([A-Za-z][-_A-Za-z0-9]*)[^>]*>".r

  /** Lower-case runs of letters and digits. */
  private def tokenize(s: String): Seq[String] = s.toLowerCase.split("[^\\p{L}\\p{N}]+").filter(_.nonEmpty)

  /** The content of a field whose name ends in "-exact" is one term: lower-cased, spaces collapsed. */
  private def exactTerm(s: String): String = s.toLowerCase.trim.split("\\s+").filter(_.nonEmpty).mkString(" ")

  /** Fills the terms and tags of the document from its text; an unclosed tag is dropped. */
  private def process(doc: Document): Unit = {
    val terms = new java.util.ArrayList[String]()
    val tags = new java.util.ArrayList[Tag]()
    val open = mutable.Stack[(String, Int)]()
    var pos = 0
    def addText(s: String) {
      if (open.nonEmpty && open.top._1.endsWith("-exact")) {
        val t = exactTerm(s)
        if (t.nonEmpty) terms.add(t)
      } else tokenize(s).foreach(terms.add)
    }
    for (m <- tagPattern.findAllMatchIn(doc.text)) {
      addText(doc.text.substring(pos, m.start))
      pos = m.end
      val name = m.group(2).toLowerCase
      if (m.group(1).isEmpty) open.push((name, terms.size))
      else if (open.exists(_._1 == name)) {
        var (n, begin) = open.pop()
        while (n != name) { val p = open.pop(); n = p._1; begin = p._2 }
        tags.add(new Tag(name, begin, terms.size))
      }
    }
    addText(doc.text.substring(pos))
    doc.terms = terms
    doc.tags = tags
  }
}
