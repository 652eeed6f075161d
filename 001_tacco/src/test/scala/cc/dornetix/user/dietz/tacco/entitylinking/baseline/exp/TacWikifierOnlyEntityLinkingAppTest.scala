package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import java.io.{ByteArrayOutputStream, File}

import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.wikifier.WikifierTestData
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class TacWikifierOnlyEntityLinkingAppTest {
  @Test def linksTestQueriesToTheWikifiersTopCandidate(): Unit = {
    GalagoTestIndex.load
    WikifierTestData.load
    new File(ConfInfo.predictionOutput).getParentFile.mkdirs()
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(TacWikifierOnlyEntityLinkingApp.main(Array()))
    // EL3 "Hillary Rodham Clinton" has five titles, two in the KB, the best first; no title has
    // a word of EL4 "Joe Nobody".
    assertEquals(Seq("EL3\tE0000002\tPER", "EL4\tNIL001\tPER"), Source.fromFile(ConfInfo.predictionOutput).getLines().toSeq)
    assertEquals(List("E0000002", "E0000001,E0000004"),
      Source.fromFile(ConfInfo.rankingOutput).getLines().map(_.split(" ")(1)).toList)
    assertTrue(Source.fromFile(ConfInfo.logFile).getLines().contains("QueryId-EL3: No wiki doc retrieved for Clinton,_Iowa"))
    assertTrue(out.toString, out.toString.contains("all:\t1.0\nnon-Nil:\t1.0\nNil:\t1.0"))
  }

  @Test def trainingSkipsTitlesMissingFromTheKnowledgeBase(): Unit = {
    GalagoTestIndex.load
    WikifierTestData.load
    // EL1 "Bill Clinton" has titles outside the KB, such as Clinton,_Iowa; no title has a word of EL2 "ABC"
    val train = new TacWikifierOnlyEntityLinking().trainPipeline()
    assertEquals(Seq(("EL1", Some("Bill_Clinton")), ("EL2", None)), train.map(e => (e.query.queryId, e.entity.map(_.wikipediaTitle))))
  }
}
