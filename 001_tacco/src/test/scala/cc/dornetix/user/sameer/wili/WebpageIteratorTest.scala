package cc.dornetix.user.sameer.wili

import java.io.{File, PrintWriter}

import org.junit.Assert._
import org.junit.Test

class WebpageIteratorTest {
  @Test def readsPagesInOrderUpToTakeOnly(): Unit = {
    val f = new File("target/wili-reader/links.txt")
    f.getParentFile.mkdirs()
    val w = new PrintWriter(f, "UTF-8")
    w.print("URL\thttp://a.org/\nMENTION\tParis\t12\thttp://en.wikipedia.org/wiki/Paris\nTOKEN\tcity\t40\n" +
      "MENTION\tthe Seine\t55\thttp://en.wikipedia.org/wiki/Seine\n\n\n" +
      "URL\thttp://b.org/x\n\nURL\thttp://c.org/\nMENTION\tRome\t3\thttp://en.wikipedia.org/wiki/Rome\n")
    w.close()

    val all = new WebpageIterator(f.getPath, 10).toList
    assertEquals(List(0, 1, 2), all.map(_.id))
    assertEquals(List("http://a.org/", "http://b.org/x", "http://c.org/"), all.map(_.url))
    assertEquals(Seq(Mention("Paris", 12, "http://en.wikipedia.org/wiki/Paris"),
      Mention("the Seine", 55, "http://en.wikipedia.org/wiki/Seine")), all(0).mentions)
    assertTrue(all(1).mentions.isEmpty)
    assertEquals(List("http://a.org/", "http://b.org/x"), new WebpageIterator(f.getPath, 2).map(_.url).toList)
  }
}
