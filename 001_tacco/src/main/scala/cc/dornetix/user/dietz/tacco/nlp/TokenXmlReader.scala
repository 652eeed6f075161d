/*
 * Maps the sentence and token elements under document/sentences to Sentence objects in document
 * order; NlpReader and NlpExtractReader build their mentions on them.
 */
package cc.dornetix.user.dietz.tacco.nlp

import cc.dornetix.user.dietz.tacco.nlp.NlpData.Token
import scala.xml.Node

/**
 * Reads the sentences and tokens of a Stanford CoreNLP XML document.
 */
object TokenXmlReader {

  class Sentence(val sentenceId: Int, val tokens: Seq[Token]) {
    def text: String = tokens.map(_.word).mkString(" ")
  }

  def readSentences(doc: Node): Seq[Sentence] = {
    (doc \ "document" \ "sentences" \ "sentence").map(s => {
      val tokens = (s \ "tokens" \ "token").map(t => {
        val word = (t \ "word").text
        val trueCased = (t \ "TrueCaseText").text
        // A token without TrueCaseText falls back to its word; a missing character offset throws
        // NumberFormatException.
        Token(word, (t \ "NER").text, (t \ "POS").text, if (trueCased.isEmpty) word else trueCased,
          (t \ "CharacterOffsetBegin").text.toInt, (t \ "CharacterOffsetEnd").text.toInt)
      })
      // The id attribute is kept as written, since NlpReader looks up coreference sentences by it.
      new Sentence((s \ "@id").text.toInt, tokens)
    })
  }
}
