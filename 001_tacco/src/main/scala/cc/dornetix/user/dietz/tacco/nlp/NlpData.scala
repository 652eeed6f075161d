package cc.dornetix.user.dietz.tacco.nlp

/**
 * Tokens and mentions read from the per-document NLP files (Stanford CoreNLP XML) or NER line data.
 */
object NlpData {

  /**
   * Prints as its word, so that joined tokens read as text.
   */
  case class Token(word: String, ner: String, pos: String, trueCased: String, charBegin: Int, charEnd: Int) {
    override def toString = word
  }

  /**
   * A mention of a coreference chain; tokenStart/tokenEnd index the tokens of sentence sentenceId.
   */
  case class NlpXmlMention(mentionText: String, tokens: Seq[Token], sentenceId: Int, isRepresentative: Boolean,
                           tokenStart: Int, tokenEnd: Int, charBegin: Int, charEnd: Int) {
    def text(): String = mentionText
  }

  /**
   * A mention with its named-entity type.
   */
  class NlpXmlNerMention(text: String, tokens: Seq[Token], sentenceId: Int, isRepresentative: Boolean,
                         tokenStart: Int, tokenEnd: Int, charBegin: Int, charEnd: Int, val ner: String)
    extends NlpXmlMention(text, tokens, sentenceId, isRepresentative, tokenStart, tokenEnd, charBegin, charEnd) {
    override def toString = super.toString + ":" + ner
  }

}
