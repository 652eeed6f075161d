package cc.dornetix.user.dietz.tacco.nlp

import cc.dornetix.user.dietz.tacco.nlp.NlpData.{NlpXmlMention, NlpXmlNerMention}
import cc.dornetix.user.dietz.tacco.nlp.TokenXmlReader.Sentence
import java.io.File

/**
 * Named entities of an NLP file written by NlpExtractor.
 */
object NlpExtractReader {

  /**
   * NER type and mention of every run of tokens with the same type other than "O", in text order.
   */
  def getNersDetails(f: File): Seq[(String, NlpXmlMention)] =
    nerSpans(TokenXmlReader.readSentences(scala.xml.XML.loadFile(f))).map(m => (m.ner, m))

  /**
   * A run ends at a token of another type and at the end of its sentence. Token positions are
   * 0-based with an exclusive end.
   */
  def nerSpans(sentences: Seq[Sentence]): Seq[NlpXmlNerMention] = {
    for (s <- sentences; (start, end) <- runs(s.tokens.map(_.ner)) if s.tokens(start).ner != "O") yield {
      val toks = s.tokens.slice(start, end)
      new NlpXmlNerMention(toks.map(_.word).mkString(" "), toks, s.sentenceId, true, start, end,
        toks.head.charBegin, toks.last.charEnd, toks.head.ner)
    }
  }

  private def runs(labels: Seq[String]): Seq[(Int, Int)] = {
    val starts = labels.indices.filter(i => i == 0 || labels(i) != labels(i - 1))
    starts.zip(starts.drop(1) :+ labels.length)
  }
}
