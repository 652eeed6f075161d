// Stand-in for Galago's tokenizer (org.lemurproject.galago.core.parse.TagTokenizer), written from
// this project's callers: splits a document's text into lower-case terms and <field> tags.
package org.lemurproject.galago.core.parse

import scala.collection.mutable

object TagTokenizer {
  private val tagPattern = "<(/?)([A-Za-z][-_A-Za-z0-9]*)[^>]*>".r

  /** Lower-case runs of letters and digits. */
  def tokenize(s: String): Seq[String] = s.toLowerCase.split("[^\\p{L}\\p{N}]+").filter(_.nonEmpty)

  /** The content of a field whose name ends in "-exact" is one term: lower-cased, spaces collapsed. */
  def exactTerm(s: String): String = s.toLowerCase.trim.split("\\s+").filter(_.nonEmpty).mkString(" ")

  /** Fills the terms and tags of the document from its text; an unclosed tag is dropped. */
  def process(doc: Document): Document = {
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
    doc
  }
}
