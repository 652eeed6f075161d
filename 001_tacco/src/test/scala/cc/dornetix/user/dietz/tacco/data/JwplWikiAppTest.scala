package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.jwpltest.JwplFixture
import org.junit.Assert._
import org.junit.Test

class JwplWikiAppTest {
  @Test def printsTheTitlesThroughThePoolAndTheIdOfAMissingPage(): Unit = {
    val out = JwplFixture.printed(JwplWikiApp.main(Array()))
    val ids = out.split("\n").filter(_.startsWith("stringId = ")).map(_.stripPrefix("stringId = ")).toSeq
    // three loads of the same id return their connections to the pool of two; 29273905 is not in the fixture
    assertEquals(Seq.fill(3)("Coronation of the British monarch") ++ Seq("Westminster Abbey", "Archbishop of Canterbury",
      "Monarchy of the United Kingdom", "29273905"), ids)
  }
}
