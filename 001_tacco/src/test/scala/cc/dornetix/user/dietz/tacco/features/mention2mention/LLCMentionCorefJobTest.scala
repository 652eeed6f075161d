package cc.dornetix.user.dietz.tacco.features.mention2mention

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class LLCMentionCorefJobTest {
  /** Lower case, symbols and white space as single spaces, digits kept. */
  @Test def printsTheNormalisedName(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(LLCMentionCorefTest.main(Array()))
    assertEquals("mar ta my290 sample", out.toString("UTF-8").trim)
  }
}
