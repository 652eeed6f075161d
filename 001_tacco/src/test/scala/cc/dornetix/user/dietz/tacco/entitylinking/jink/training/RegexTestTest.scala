/*
 * Captures what RegexTest prints and checks that it is exactly one cleaned line of anchor text.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink.training

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class RegexTestTest {
  @Test def printsTheCleanedAnchorText(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(RegexTest.main(Array()))
    assertEquals("Anna lena Berg\n", out.toString("UTF-8"))
  }
}
