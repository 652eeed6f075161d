package cc.dornetix.user.dietz.tacco.features.util

import org.lemurproject.galago.core.parse.Document

/**
 * Reads the wiki links [[destination]] and [[destination|anchor text]] from the text field of a
 * galago wiki document; paragraphs are separated by blank lines and counted from 0.
 */
object WikiLinkExtractor {

  case class Anchor(destination: String, anchorText: String, paragraphId: Int)

  private val link = """\[\[([^\]\[|]+)(?:\|([^\]\[]*))?\]\]""".r

  def extractLinks(doc: Document): Seq[Anchor] = {
    val paragraphs = WikiXmlTextExtractor.extractText(doc).split("\\n\\s*\\n")
    for ((paragraph, paragraphId) <- paragraphs.toSeq.zipWithIndex; m <- link.findAllMatchIn(paragraph).toSeq) yield {
      val destination = m.group(1).trim
      val anchorText = Option(m.group(2)).getOrElse(m.group(1)).trim
      Anchor(destination, anchorText, paragraphId)
    }
  }
}
