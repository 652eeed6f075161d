/*
 * Runs the Galago-only linking app on the test index and checks its prediction file, the first row
 * of its ranking and the accuracies it prints. It also checks that it reports both test queries as
 * lacking NLP information.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import java.io.{ByteArrayOutputStream, File}

import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class TacGalagoOnlyEntityLinkingAppTest {
  @Test def linksTestQueriesToTheirTopEntity(): Unit = {
    GalagoTestIndex.load
    // mkdirs makes sure the parent directory of the prediction file exists before the app runs.
    new File(ConfInfo.predictionOutput).getParentFile.mkdirs()
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(TacGalagoOnlyEntityLinkingApp.main(Array()))
    // EL3 "Hillary Rodham Clinton" finds its page first; no page has a term of EL4 "Joe Nobody".
    assertEquals(Seq("EL3\tE0000002\tPER", "EL4\tNIL001\tPER"), Source.fromFile(ConfInfo.predictionOutput).getLines().toSeq)
    assertEquals("EL3 E0000002", Source.fromFile(ConfInfo.rankingOutput).getLines().next().split(" ").take(2).mkString(" "))
    val printed = out.toString
    assertTrue(printed, printed.contains("all:\t1.0\nnon-Nil:\t1.0\nNil:\t1.0"))
    assertTrue(printed, printed.contains("Queries without NLP info: 2 of 2"))
  }
}
