package cc.dornetix.user.dietz.tacco.entitylinking.prep

import java.io.File

import cc.dornetix.user.dietz.tacco.TacTestData.{apw, ng, withFiles}
import cc.dornetix.user.dietz.tacco.data.{DocumentEntityMention, TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

/**
 * Jobs 40-42 on the TAC test corpus (APW: train EL1 "Bill Clinton", test EL3 "Hillary Rodham
 * Clinton"; NG: EL2, EL4) with an NLP file of the APW document: the chain Bill Clinton / him, and
 * the named entities Amherst and Hillary Rodham Clinton.
 */
object PrepTestData {
  val text = "Former President Bill Clinton spoke in Amherst. Hillary Rodham Clinton joined him."
  val sentences = Seq("Former O,President O,Bill PERSON,Clinton PERSON,spoke O,in O,Amherst LOCATION,. O",
    "Hillary PERSON,Rodham PERSON,Clinton PERSON,joined O,him O,. O").map(_.split(",").map(_.split(" ")))
  val nlp = {
    var at = 0
    def token(w: String, ner: String) = { at = text.indexOf(w, at); s"<token><word>$w</word><CharacterOffsetBegin>$at</CharacterOffsetBegin>" +
      s"<CharacterOffsetEnd>${at + w.length}</CharacterOffsetEnd><POS>NNP</POS><NER>$ner</NER></token>" }
    def mention(s: Int, start: Int, end: Int, text: String, rep: Boolean) = "<mention" + (if (rep) " representative='true'" else "") + ">" +
      s"<sentence>$s</sentence><start>$start</start><end>$end</end><head>${end - 1}</head><text>$text</text></mention>"
    sentences.zipWithIndex.map { case (ts, i) => s"<sentence id='${i + 1}'><tokens>${ts.map { case Array(w, n) => token(w, n) }.mkString}</tokens></sentence>" }
      .mkString("<root><document><sentences>", "", "</sentences><coreference><coreference>" +
        mention(1, 3, 5, "Bill Clinton", rep = true) + mention(2, 5, 6, "him", rep = false) + "</coreference></coreference></document></root>")
  }
  val nlpFile = NlpExtractor.getNlpFile(apw, "tac").getPath
  def scm(path: String) = CoMentionTacSerializer.read(ConfInfo.serialComentionPath + "tac/" + path + ".scm.xml")

  lazy val prepared: Unit = {
    GalagoTestIndex.load
    // singleTac skips the queries whose file exists
    Seq(apw + "/EL1", apw + "/EL3", ng + "/EL2", ng + "/EL4").foreach(p => new File(ConfInfo.serialComentionPath + "tac/" + p + ".scm.xml").delete())
    withFiles(nlpFile -> nlp) {
      NeighborPrep.main(Array("contextTac=true,singleTac=true,e2e=true,trainqueries=true,testqueries=true"))
    }
  }
}

class PrepJobsTest {
  import PrepTestData._

  def ids(s: SerialCoMention[TacELQuery, WikipediaEntity]) = s.queryMentions.map(_.string).toSet

  @Test def neighborPrepWritesADocumentFileAndAFilePerQuery(): Unit = {
    prepared
    // both queries of the APW document in one file, each with its candidates and features
    val doc = scm(apw)
    assertEquals(Set("EL1", "EL3"), ids(doc))
    assertTrue(doc.queryMentions.forall(q => q.comentions.size == 2 && q.candidateEntities.nonEmpty))
    val m2e = doc.m2eFeatures.toMap
    for (q <- doc.queryMentions; c <- q.candidateEntities) assertTrue(m2e((q.data.asInstanceOf[TacELQuery], c.data.asInstanceOf[WikipediaEntity])).nonEmpty)
    val Seq(c1, c3) = doc.queryMentions.map(_.candidateEntities.size)
    assertEquals(2 * c1 * c3, doc.e2eFeatures.size)
    // EL4 "Joe Nobody" has no candidates: it is not a co-mention of EL2
    assertEquals(Set("EL2"), ids(scm(ng)))
    assertEquals(Seq(), scm(ng + "/EL4").queryMentions.head.candidateEntities)
    val single = scm(apw + "/EL3")
    assertEquals((Set("EL3"), Seq()), (ids(single), single.e2eFeatures))
    assertEquals(single.queryMentions.head.candidateEntities.size, single.m2eFeatures.size)
  }

  @Test def neighborReplaceE2eRewritesTheDocumentFiles(): Unit = {
    prepared
    withFiles("/home/user/kbbridge/tmp/scmTo/tac/x" -> "") {
      NeighborReplaceE2e.main(Array())
      val out = CoMentionTacSerializer.read("/home/user/kbbridge/tmp/scmTo/tac/" + apw + ".scm.xml")
      assertEquals(Set("EL1", "EL3"), ids(out))
      assertEquals(scm(apw).e2eFeatures, out.e2eFeatures)
      assertTrue(new File("/home/user/kbbridge/tmp/scmTo/tac/" + ng + ".scm.xml").exists)
    }
  }

  @Test def neighborReplaceE2eReadsTheFolderItIsGiven(): Unit = {
    prepared
    val apwFile = new String(java.nio.file.Files.readAllBytes(new File(ConfInfo.serialComentionPath + "tac/" + apw + ".scm.xml").toPath), "UTF-8")
    // the given folder holds the APW document only; serialComentionPath holds NG's too
    withFiles("target/scm-from/tac/" + apw + ".scm.xml" -> apwFile, "target/scm-to/x" -> "") {
      NeighborReplaceE2e.enrichSCM("target/scm-from", "tac", "target/scm-to", true)
      assertEquals(Seq(apw + ".scm.xml"), new File("target/scm-to/tac").list.toSeq)
    }
  }

  @Test def enrichedM2EPrepAddsTheClosestMentionsOfTheDocument(): Unit = {
    prepared
    withFiles(nlpFile -> nlp) {
      EnrichedM2EPrep.main(Array("EL1,ELX"))
    }
    val enriched = scm(apw + "/EL1_enriched")
    assertEquals(Set("EL1"), ids(enriched))
    assertEquals("EL1", enriched.comention.head.string)
    assertEquals(Set("Amherst", "Hillary Rodham Clinton"), enriched.comention.tail.map(_.data.asInstanceOf[TacELQuery].name).toSet)
    assertTrue(enriched.comention.tail.forall(m => m.isNuissance && m.data.isInstanceOf[DocumentEntityMention]))
    assertEquals(scm(apw + "/EL1").m2eFeatures, enriched.m2eFeatures)
  }
}
