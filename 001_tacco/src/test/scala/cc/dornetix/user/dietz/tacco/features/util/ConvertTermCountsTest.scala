package cc.dornetix.user.dietz.tacco.features.util

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import org.junit.Assert._
import org.junit.Test

class ConvertTermCountsTest {
  TacTestData.write(ConfInfo.galagoTermCounts, "clinton\t120\t45\nabc\t80\t60\n")

  @Test def loadsDb5(): Unit = {
    ConvertTermCounts.main(Array())
    val jedis = RedisInfo.connectOnLocal
    jedis.select(5)
    assertEquals("45", jedis.hget("clinton", "d"))
    assertEquals("80", jedis.hget("abc", "t"))
    assertEquals((45, 0), (ConvertTermCounts.getDocFreq("clinton"), ConvertTermCounts.getTermFreq("unseen")))
    jedis.disconnect()
  }

  @Test def loadsDb6(): Unit = {
    ConvertTermCounts2.main(Array())
    assertEquals(Map("clinton" -> 45, "abc" -> 60, "unseen" -> 0), ConvertTermCounts2.getDocFreq(Seq("clinton", "abc", "unseen")))
  }
}
