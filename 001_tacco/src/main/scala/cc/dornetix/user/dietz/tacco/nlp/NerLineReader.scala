/*
 * Parses tab-separated token lines with seven fields each (token index, word, true-cased word,
 * part of speech, NER tag, begin char, end char), where any line shorter than two characters ends
 * a sentence. extractNerMentions joins runs of adjacent tokens that share a non-"O" tag into
 * mentions keyed by that tag, and getNers reduces these to tag and text pairs.
 * extractSentencesFromNerData groups every token by sentence instead. Lines without exactly seven
 * fields are printed and skipped.
 */
package cc.dornetix.user.dietz.tacco.nlp

import scala.collection.mutable.ListBuffer
import scala.io.Source



object NerLineReader {

  def getNers(nerString: String) = {
    // Gives (tag, mention text) pairs in input order, e.g. ("PERSON", "John Smith").
    extractNerMentions(nerString).filter(e => e != null).map { case ((k, v)) => (k, v.text)}
  }

  /**
   * Tags have no begin or inside marker, so tags PERSON PERSON O on "John Smith said" give one
   * PERSON mention "John Smith", and two touching entities of the same type merge into one.
   */
  def extractNerMentions(nerString: String): Seq[(String, NlpData.NlpXmlNerMention)] = {
    var currMention: String = ""
    var currTokens: ListBuffer[NlpData.Token] = ListBuffer[NlpData.Token]()
    var currNerType: String = "O"
    var lastTokenIdx: Int = -1
    val mentions = ListBuffer[(String, NlpData.NlpXmlNerMention)]()
    // Starts at 1 and grows by one at each sentence break, so it numbers mentions by sentence.
    var sentenceId: Int = 1

    var tokens: ListBuffer[NlpData.Token] = ListBuffer[NlpData.Token]()
    val source = Source.fromString(nerString)
    source.getLines().foreach {
      line =>
        if (line.length < 2) {
          // A sentence break flushes the open mention, ending at the last token index read; for
          // tokens 3 and 4 the end is 4 and the start is 4 - 2 = 2.
          if (currMention != "") {
            //dump current mention before the sentence ends, as after the last line
            mentions += (currNerType -> new NlpData.NlpXmlNerMention(currMention, currTokens, sentenceId, true, lastTokenIdx - currTokens.length, lastTokenIdx, currTokens.head.charBegin, currTokens.last.charEnd, currNerType))
            currMention = ""
            currTokens = ListBuffer[NlpData.Token]()
          }
          // Resetting the tag keeps the next sentence's first tagged token from extending a
          // mention across the break.
          currNerType = "O"
          tokens = ListBuffer[NlpData.Token]()
          sentenceId += 1
        } else {
          val fields: Array[String] = line.split("\t")
          if (fields.length != 7) {
            println("num fields: " + fields.length + " " + line)
          } else {
            val tokenIdx = fields(0).toInt
            val word: String = fields(1)
            val trueCased: String = fields(2)
            val partOfSpeech: String = fields(3)
            val ner: String = fields(4)
            val charBegin: Int = fields(5).toInt
            // stripLineEnd removes any trailing line terminator before toInt; a non-numeric field
            // throws NumberFormatException and stops the parse.
            val charEnd: Int = fields(6).stripLineEnd.toInt
            val token: NlpData.Token = new NlpData.Token(word, ner, partOfSpeech, trueCased, charBegin, charEnd)
            if (ner != "O") {
              // The previous token's tag is stored even when it is "O", so any untagged token or
              // change of tag always ends the run.
              if (currNerType == ner) {
                if (currMention != "") {
                  //append to current mention
                  currMention += " "
                }
                currMention += word
                currTokens += token
              } else {
                //new mention
                if (currMention != "") {
                  //dump currrent mention
                  assert(currNerType != "O", "error case 1: " + "currMention=" + currMention)
                  // A different tag closes the previous mention at tokenIdx - 1, the token just
                  // before this one.
                  mentions += (currNerType -> new NlpData.NlpXmlNerMention(currMention, currTokens, sentenceId, true, tokenIdx - 1 - currTokens.length, tokenIdx - 1, currTokens.head.charBegin, currTokens.last.charEnd, currNerType))
                }
                //start new mention
                currMention = word
                currTokens = ListBuffer[NlpData.Token]()
                currTokens += token
              }
            } else {
              //ner == O
              if (currMention != "") {
                //dump currrent mention
                assert(currNerType != "O", "error case 2: " + "currMention=" + currMention)
                mentions += (currNerType -> new NlpData.NlpXmlNerMention(currMention, currTokens, sentenceId, true, tokenIdx - 1 - currTokens.length, tokenIdx - 1, currTokens.head.charBegin, currTokens.last.charEnd, currNerType))
                currMention = ""
                currTokens = ListBuffer[NlpData.Token]()
              }
            }
            // Only well-formed lines update these, so a skipped line does not break a run of tags.
            currNerType = ner
            lastTokenIdx = tokenIdx
          }
        }
    }
    // Flushes a mention still open when the input does not end with a sentence break.
    if (currMention != "") {
      //dump currrent mention
      assert(currNerType != "O", "error case 3: " + "currMention=" + currMention)
      mentions += (currNerType -> new NlpData.NlpXmlNerMention(currMention, currTokens, sentenceId, true, lastTokenIdx - currTokens.length, lastTokenIdx, currTokens.head.charBegin, currTokens.last.charEnd, currNerType))
      currMention = ""
      currTokens = ListBuffer[NlpData.Token]()
    }
    currNerType = "O"
    mentions
  }

  def extractSentencesFromNerData(nerString: String): Seq[TokenXmlReader.Sentence] = {
    var tokens: ListBuffer[NlpData.Token] = ListBuffer[NlpData.Token]()
    val source = Source.fromString(nerString)
    val sentences = ListBuffer[TokenXmlReader.Sentence]()
    var sentenceId = 1

    source.getLines().foreach {
      line =>
        // Emits the current tokens even when there are none, so two breaks in a row give an empty
        // sentence.
        if (line.length < 2) {

          //emit current sentence
          sentences += new TokenXmlReader.Sentence(sentenceId, tokens)
          //start new sentence
          tokens = ListBuffer[NlpData.Token]()
          sentenceId += 1
        } else {
          //parse and add token to sentence
          val fields: Array[String] = line.split("\t")
          if (fields.length != 7) {
            println("num fields: " + fields.length + " " + line)
          } else {
            val sentencePos: String = fields(0)
            val rawWord: String = fields(1)
            val trueCased: String = fields(2)
            val partOfSpeech: String = fields(3)
            val ner: String = fields(4)
            val charBegin: Int = fields(5).toInt
            val charEnd: Int = fields(6).stripLineEnd.toInt
            val token: NlpData.Token = new NlpData.Token(rawWord, ner, partOfSpeech, trueCased, charBegin, charEnd)
            tokens += token
          }
        }
    }
    // The last sentence is always added, so input ending in a break yields a trailing empty
    // sentence, and empty input yields one empty sentence with id 1.
    sentences += new TokenXmlReader.Sentence(sentenceId, tokens)
    sentences
  }
}
