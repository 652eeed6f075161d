package cc.dornetix.user.dietz.tacco.nlp

import cc.dornetix.user.dietz.tacco.features.data.MongoToken
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import java.io.{File, PrintWriter}
import org.junit.Assert._
import org.junit.Test
import scala.collection.JavaConverters._
import scala.io.Source

class NlpReaderTest {
  // "Barack Obama visited Boston. He met John Kerry there." as CoreNLP writes it (parse left out)
  val tokens = Seq(Seq("Barack PERSON", "Obama PERSON", "visited O", "Boston LOCATION", ". O"),
    Seq("He O", "met O", "John PERSON", "Kerry PERSON", "there O", ". O"))
  val offsets = Iterator(0, 7, 13, 21, 27, 29, 32, 36, 41, 47, 52)

  def token(t: String, id: Int) = {
    val Array(word, ner) = t.split(" ")
    val b = offsets.next()
    <token id={id.toString}><word>{word}</word><CharacterOffsetBegin>{b}</CharacterOffsetBegin><CharacterOffsetEnd>{b + word.length}</CharacterOffsetEnd><POS>NNP</POS><NER>{ner}</NER></token>
  }

  def mention(s: Int, start: Int, end: Int, head: Int, text: String, rep: Boolean) =
    <mention representative={if (rep) "true" else null}><sentence>{s}</sentence><start>{start}</start><end>{end}</end><head>{head}</head><text>{text}</text></mention>

  val xml = <root><document><sentences>{tokens.zipWithIndex.map { case (ts, s) =>
    <sentence id={(s + 1).toString}><tokens>{ts.zipWithIndex.map { case (t, i) => token(t, i + 1) }}</tokens></sentence> }}</sentences>
    <coreference><coreference>{mention(1, 1, 3, 2, "Barack Obama", true) ++ mention(2, 1, 2, 1, "He", false)}</coreference>
      <coreference>{mention(1, 4, 5, 4, "Boston", true) ++ mention(2, 5, 6, 5, "there", false)}</coreference></coreference></document></root>

  def nlpFile(docId: String) = {
    val f = NlpExtractor.getNlpFile(docId, "tac")
    f.getParentFile.mkdirs()
    scala.xml.XML.save(f.getPath, xml)
    f
  }

  @Test def corefChainsWithSingletonNers() {
    val chains = NlpReader.allCorefWithSingletonNers(nlpFile("D1"))
    assertEquals(Seq(Seq("Barack Obama/PERSON", "He/O"), Seq("Boston/LOCATION", "there/O"), Seq("John Kerry/PERSON")),
      chains.map(_.map(m => m.text + "/" + m.ner)))
    assertEquals(Seq(true, false), chains.head.map(_.isRepresentative))
    val kerry = chains(2).head
    assertEquals((36, 46, "John Kerry"), (kerry.charBegin, kerry.charEnd, kerry.tokens.mkString(" ")))
  }

  @Test def nersOfTheExtractFile() {
    assertEquals(Seq("PERSON" -> "Barack Obama", "LOCATION" -> "Boston", "PERSON" -> "John Kerry"),
      NlpExtractReader.getNersDetails(nlpFile("D1")).map { case (ner, m) => (ner, m.text) })
  }

  @Test def missingNlpIsQueuedOnce() {
    val docId = "AFP_ENG/2009 " + System.nanoTime
    var calls = 0
    def text() = { calls += 1; "Some text." }
    assertEquals(None, NlpExtractor.getOrQueueNlp(text, docId, "tac"))
    assertEquals(None, NlpExtractor.getOrQueueNlp(text, docId, "tac"))
    val queue = Source.fromFile(ConfInfo.nlpExtractPathStanford + "queue/tac.list").getLines().toList
    val queued = queue.filter(_.endsWith(NlpExtractor.getSafeFileName(docId, "tac")))
    assertEquals((1, 1), (calls, queued.size))
    assertEquals("Some text.", Source.fromFile(queued.head).mkString)
    val f = nlpFile(docId)
    assertEquals(Some(f), NlpExtractor.getOrQueueNlp(() => fail("no text needed").toString, docId, "tac"))
  }

  @Test def textAndPoorMansSpans() {
    val text = "Ann Lee met Bob. Ann Lee left."
    assertEquals(Seq((0, 7, true), (17, 24, false)),
      NlpReader.textStringDetector(text, "Ann Lee").map(m => (m.charBegin, m.charEnd, m.isRepresentative)))
    assertEquals(Seq(Seq("Ann Lee", "Ann Lee"), Seq("Bob")),
      PoorMansNlpExtractor.poorMansNerSpanDetector(text).map(_.map(_.text)))
  }

  /** A mention that ends the token sequence or a sentence is emitted, with its own sentence. */
  @Test def mentionsEndingASentenceAreEmitted() {
    val seq = Seq("He O", "met O", "John PERSON", "Kerry PERSON").map(_.split(" ")).map { case Array(w, ner) =>
      val t = new MongoToken; t.setWord(w); t.setNer(ner); t }
    val m = new NerStripper().getMentions(seq.asJava, "D1", false).asScala
    assertEquals(Seq(("John Kerry", 2, 4)), m.map(m => (m.getText, m.getBeginTokenOffset, m.getEndTokenOffset)))
    val ners = "1\tAnn\tAnn\tNNP\tPERSON\t0\t3\n2\tmet\tmet\tVBD\tO\t4\t7\n3\tBob\tBob\tNNP\tPERSON\t8\t11\n\n" +
      "1\tBob\tBob\tNNP\tPERSON\t13\t16\n2\tleft\tleft\tVBD\tO\t17\t21\n"
    assertEquals(Seq(("Ann", 1, 0, 1), ("Bob", 1, 2, 3), ("Bob", 2, 0, 1)),
      NerLineReader.extractNerMentions(ners).map { case (_, m) => (m.text, m.sentenceId, m.tokenStart, m.tokenEnd) })
  }
}
