package cc.dornetix.user.dietz.tacco.nlp

import cc.dornetix.user.dietz.tacco.data.TacELQuery2
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlNerMention
import java.io.File
import scala.xml.XML

/**
 * Coreference chains and named entities of a document's NLP file (Stanford CoreNLP XML).
 */
object NlpReader {

  /**
   * The chains of the query's document; an empty Seq while its NLP file is missing (the document
   * is then queued for extraction).
   */
  def getNerSpans(q: TacELQuery2): Seq[Seq[NlpXmlNerMention]] =
    NlpExtractor.getOrQueueNlp(() => q.fullText, q.docId, q.source).map(allCorefWithSingletonNers).getOrElse(Seq())

  /**
   * The coreference chains, then a one-mention chain for each named entity that holds the head of
   * no chain mention. A chain mention has the NER type of its head token.
   */
  def allCorefWithSingletonNers(f: File): Seq[Seq[NlpXmlNerMention]] = {
    val doc = XML.loadFile(f)
    val sentences = TokenXmlReader.readSentences(doc)
    val tokensOf = sentences.map(s => s.sentenceId -> s.tokens).toMap
    val heads = scala.collection.mutable.Set[(Int, Int)]()
    val chains = (doc \ "document" \ "coreference" \ "coreference").map(chain => (chain \ "mention").map(m => {
      def num(field: String) = (m \ field).text.trim.toInt
      val (sentenceId, start, end, head) = (num("sentence"), num("start") - 1, num("end") - 1, num("head") - 1)
      heads += ((sentenceId, head))
      val toks = tokensOf(sentenceId).slice(start, end)
      new NlpXmlNerMention((m \ "text").text, toks, sentenceId, (m \ "@representative").text == "true", start, end,
        toks.head.charBegin, toks.last.charEnd, tokensOf(sentenceId)(head).ner)
    }))
    val singletons = NlpExtractReader.nerSpans(sentences).filterNot(n =>
      (n.tokenStart until n.tokenEnd).exists(i => heads.contains((n.sentenceId, i))))
    chains ++ singletons.map(Seq(_))
  }

  /**
   * One chain from a plain search: a mention for each place where name occurs in fullText, the
   * first one representative.
   */
  def textStringDetector(fullText: String, name: String): Seq[NlpXmlNerMention] = {
    val starts = Iterator.iterate(fullText.indexOf(name))(i => fullText.indexOf(name, i + 1)).takeWhile(_ >= 0).toSeq
    starts.zipWithIndex.map { case (b, idx) =>
      new NlpXmlNerMention(name, Seq(), -1, idx == 0, 0, 0, b, b + name.length, "UNK")
    }
  }
}
