package cc.dornetix.user.dietz.tacco.features.util

import org.lemurproject.galago.core.parse.Document

/**
 * This class extracts text from galagos xmltext parser
 */
object WikiXmlTextExtractor {

  /**
   * Helper to extract text from gagaldoc
   * @param galagoEnitityDoc galago entity
   * @return extracted string
   */
  def extractText(galagoEnitityDoc: Document): String = {
    val textLen = "<text>".length
    val text = galagoEnitityDoc.text
    val begin = text.indexOf("<text>")
    // Search for the closing tag from the opening tag, so an earlier "</text>" is never paired
    // with it.
    val end = text.indexOf("</text>", begin)
    // Only the first text block is returned. A document without one yields "" rather than failing,
    // so callers must accept empty text.
    if (begin >= 0 && end >= 0) {
      text.substring(begin + textLen, end)
    } else {
      System.err.println("Can't find text-field for galago document " + galagoEnitityDoc.identifier)
      ""
    }
  }
}
