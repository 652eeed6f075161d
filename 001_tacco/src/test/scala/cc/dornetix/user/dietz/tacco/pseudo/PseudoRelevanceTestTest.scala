package cc.dornetix.user.dietz.tacco.pseudo

import java.io.ByteArrayOutputStream

import cc.dornetix.user.dietz.tacco.TacTestData.apw
import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import org.junit.Assert._
import org.junit.Test

class PseudoRelevanceTestTest {
  @Test def printsTheSourceFilesOfTheHits(): Unit = {
    GalagoTestIndex.load
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(PseudoRelevanceTest.main(Array()))
    // Only the APW document shares terms ("in", "Amherst") with the query.
    val printed = out.toString
    assertTrue(printed, printed.startsWith("\n\n----- " + apw + " -----\n<DOC><DOCID> " + apw))
    assertTrue(printed, printed.contains("Former President Bill Clinton spoke in Amherst."))
    assertEquals(1, "\n\n----- ".r.findAllIn(printed).size)
  }
}
