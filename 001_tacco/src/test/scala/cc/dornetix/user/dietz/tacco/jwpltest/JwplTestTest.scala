package cc.dornetix.user.dietz.tacco.jwpltest

import org.junit.Assert._
import org.junit.Test

class JwplTestTest {
  @Test def printsRedirectsAndTheInlinksThatLinkToThePage(): Unit = {
    val out = JwplFixture.printed(JwplTest.main(Array()))
    assertTrue(out, out.contains("Coronation of the British monarch\n8424381\nBritish_coronation\nCoronation_of_British_monarchs\n"))
    // Westminster Abbey and Monarchy of the United Kingdom link to it, Archbishop of Canterbury only through a redirect
    assertTrue(out, out.contains("Anchor: coronation\nContext: Abbey is a church in London. It has seen every (coronation) since 1066."))
    assertTrue(out, out.contains("Links Found: 2\n"))
    assertTrue(out, out.contains("Archbishop of Canterbury\n - archbishop\nMonarchy of the United Kingdom\n - monarch\n"))
  }
}
