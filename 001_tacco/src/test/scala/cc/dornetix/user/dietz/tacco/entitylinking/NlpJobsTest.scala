package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import java.io.{ByteArrayOutputStream, File}
import org.junit.Assert._
import org.junit.Test
import scala.io.Source

class NlpJobsTest {
  def run(main: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main)
    out.toString("UTF-8")
  }

  @Test def extractTacSourcePipelineWritesTheScript() {
    val ids = TacTestData.write("tacsourceids.txt", "D1\nD2\n")
    try {
      val out = run(ExtractTacSourcePipeline.main(Array()))
      assertTrue(out.contains("TacELQueryImpl(D1,UNK,dontcare,,NIL") && out.contains("TacELQueryImpl(D2,"))
      assertTrue(Source.fromFile(NlpExtractor.extractScript).mkString.contains("StanfordCoreNLP"))
    } finally ids.delete()
  }

  @Test def prepareExtractorPipelineQueuesTheDocumentsWithoutNlp() {
    TacTestData.load
    val apwXml = NlpExtractor.getNlpFile(TacTestData.apw, "tac")
    TacTestData.write(apwXml.getPath, "<root/>")
    val out = run(PrepareExtractorPipeline.main(Array()))
    assertTrue(out, out.contains("Some(" + apwXml.getPath + ")") && out.contains("None"))
    val queued = Source.fromFile(ConfInfo.nlpExtractPathStanford + "queue/tac.list").getLines().toList
    assertEquals(1, queued.count(_.endsWith(NlpExtractor.getSafeFileName(TacTestData.ng, "tac"))))
    assertTrue(Source.fromFile(queued.last).mkString.contains("Joe Nobody watched it"))
  }
}
