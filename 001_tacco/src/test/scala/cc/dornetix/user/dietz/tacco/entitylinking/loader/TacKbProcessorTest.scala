/*
 * Converts the test KB directory into a TSV file and checks that there is one line per entity,
 * with name, TAC id and type separated by tabs.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class TacKbProcessorTest {
  @Test def oneLinePerEntity(): Unit = {
    TacTestData.load
    TacKbProcessor.main(Array(RedisInfo.kbDir, "target/kb.tsv"))
    val lines = Source.fromFile("target/kb.tsv").getLines().toList
    assertEquals(4, lines.size)
    assertEquals("ABC\tE0000003\tORG", lines(2))
  }
}
