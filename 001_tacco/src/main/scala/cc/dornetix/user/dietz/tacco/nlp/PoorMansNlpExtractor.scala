package cc.dornetix.user.dietz.tacco.nlp

import cc.dornetix.user.dietz.tacco.nlp.NlpData.{NlpXmlMention, Token}

/**
 * Name spans and chains for a text without an NLP file: a span is a run of capitalized words, and
 * spans with the same text form one chain, whose first mention is the representative.
 */
object PoorMansNlpExtractor {
  private val word = """\p{Lu}(?:[\p{L}\p{N}'&-]|\.(?=\p{L}))*"""
  private val span = (word + """(?: +""" + word + ")*").r
  private val wordRegex = word.r

  def poorMansNerSpanDetector(fullText: String): Seq[Seq[NlpXmlMention]] = {
    val spans = span.findAllMatchIn(fullText).toSeq
    val chains = spans.groupBy(_.matched)
    spans.map(_.matched).distinct.map(text => chains(text).zipWithIndex.map { case (m, idx) =>
      val tokens = wordRegex.findAllMatchIn(m.matched).map(w =>
        Token(w.matched, "?", "NNP", w.matched, m.start + w.start, m.start + w.end)).toSeq
      NlpXmlMention(text, tokens, -1, idx == 0, 0, tokens.length, m.start, m.end)
    })
  }
}
