package cc.dornetix.user.dietz.tacco.slotfilling

import cc.dornetix.user.dietz.tacco.TacTestData.{apw, ng, write}
import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class SlotFillingCandidatePipelineAppTest {
  @Test def storesTheCandidatesOfEachQuery(): Unit = {
    GalagoTestIndex.load
    val runFile = new java.io.File(ConfInfo.galagoRunDir + ConfInfo.candidateFileKey + ".run")
    runFile.delete()
    write(RedisInfo.sfQueryFile, "<kbpslotfill>\n<query id=\"SF1\"><name>ABC</name><docid>" + ng +
      "</docid><enttype>ORG</enttype><nodeid>E0000003</nodeid></query>\n</kbpslotfill>\n")
    write(RedisInfo.sfTestQueryFile, "<kbpslotfill>\n<query id=\"SF2\"><name>Bill Clinton</name><docid>" + apw +
      "</docid><enttype>PER</enttype><nodeid>E0000001</nodeid></query>\n</kbpslotfill>\n")
    SlotFillingCandidatePipelineApp.main(Array())
    val lines = Source.fromFile(runFile).getLines().map(_.split(" ").toSeq).toSeq
    // queryId:name wikiId title score tacIds source; "Bill Clinton" also matches Hillary's "Clinton".
    assertEquals(Seq(Seq("SF1:ABC", "18931", "American_Broadcasting_Company"), Seq("SF2:Bill_Clinton", "3356", "Bill_Clinton"),
      Seq("SF2:Bill_Clinton", "5043192", "Hillary_Rodham_Clinton")), lines.map(_.take(3)))
    assertEquals(Seq("E0000001,E0000004", "wiki"), lines(1).drop(4))
  }
}
