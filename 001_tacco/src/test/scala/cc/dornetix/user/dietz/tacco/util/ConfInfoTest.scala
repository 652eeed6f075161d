package cc.dornetix.user.dietz.tacco.util

import org.junit.Assert._
import org.junit.Test

class ConfInfoTest {
  @Test def listsAndFlags(): Unit = {
    ConfInfo.conf.setProperty("testList", " llcsurf, ,galago,")
    assertEquals(Seq("llcsurf", "galago"), ConfInfo.list("testList").toSeq)
    assertEquals(Seq(), ConfInfo.list("testMissing").toSeq)
    ConfInfo.conf.setProperty("testFlag", "TRUE")
    assertTrue(ConfInfo.bool("testFlag"))
    ConfInfo.conf.setProperty("testFlag", "yes")
    assertFalse(ConfInfo.bool("testFlag"))
    assertFalse(ConfInfo.bool("testMissing"))
    ConfInfo.conf.setProperty("testInt", " 12 ")
    assertEquals(12, ConfInfo.int("testInt"))
  }
}
