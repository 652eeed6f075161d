/*
 * Pairs a token sequence with half-open offset ranges that mark either one mention or two argument
 * spans. It exposes the tokens each range covers, the sentences a mention touches, and a debug
 * string that tags argument words.
 */
package cc.dornetix.user.dietz.tacco.features

import cc.dornetix.user.dietz.tacco.features.data.MongoToken

case class CoMentionWithContext(tokenseq: IndexedSeq[MongoToken],
                                arg1OffsetBegin: Int, arg1OffsetEnd: Int,
                                arg2OffsetBegin: Int, arg2OffsetEnd: Int) {
  private def tokenseqToString(seq: Seq[MongoToken]) = seq.map(tok => tok.getWord).mkString(" ")

  // words of the sentence, arg1 tokens suffixed with [1] and arg2 tokens with [2]
  private def tokenseqToArgString: String = {
    tokenseq.map(token => token.getWord).zipWithIndex.map({
      case (w, idx) =>
        // Ranges are half-open [begin, end). If the spans overlap, arg1 takes priority, so a word
        // never gets both tags.
        if (idx >= arg1OffsetBegin && idx < arg1OffsetEnd) w + "[1]"
        else if (idx >= arg2OffsetBegin && idx < arg2OffsetEnd) w + "[2]"
        else w
    }).mkString(" ")
  }

  override def toString: String = {
    "arg1= " + tokenseqToString(arg1Tokens) +
      " arg2= " + tokenseqToString(arg2Tokens) +
      "\ntokens=\"" + tokenseqToArgString + "\""
  }

  def arg1Tokens = tokenseq.slice(arg1OffsetBegin, arg1OffsetEnd)

  def arg2Tokens = tokenseq.slice(arg2OffsetBegin, arg2OffsetEnd)

  lazy val arg1Offset = (arg1OffsetBegin, arg1OffsetEnd)
  lazy val arg2Offset = (arg2OffsetBegin, arg2OffsetEnd)
}

case class MentionContext(tokenseq: IndexedSeq[MongoToken],
                          offsetBegin: Int,
                          offsetEnd: Int) {
  lazy val mentionAsTokens = tokenseq.slice(offsetBegin, offsetEnd)

  def sentenceAsTokens = {
    // Needs a non-empty range inside tokenseq, because offsetEnd - 1 is the mention's last token;
    // for example, offsets 3 to 5 read tokens 3 and 4.
    val beginSent = tokenseq(offsetBegin).getSentId
    val endSent = tokenseq(offsetEnd - 1).getSentId
    // Every token whose sentence id falls between the first and last mention sentences is kept,
    // including sentences in between.
    val wantedSentences = (beginSent to endSent).toSet
    tokenseq.filter(tok => wantedSentences.contains(tok.getSentId))
  }
}
