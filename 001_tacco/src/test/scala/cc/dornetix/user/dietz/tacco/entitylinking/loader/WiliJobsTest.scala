/*
 * Builds a wikilinks fixture in the constructor: gzipped HTML pages under wiliFiles, and a links
 * file listing each page's URL and mentions. The tests then check the queries the loader builds
 * from it and the context text the anchor-text job prints. They also check that the job leaves
 * none of the pages open.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import java.io.{ByteArrayOutputStream, File, FileOutputStream, PrintWriter}
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import cc.dornetix.user.dietz.tacco.data.WiliQueryImpl
import cc.dornetix.user.dietz.tacco.nlp.anchor.AnchorTextTrainingDataGeneratorApp
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

/** Jobs 38 and 39 on two wikilinks pages (settings wiliLinks, wiliFiles). */
class WiliJobsTest {
  val pages = Seq(
    "<html><body><p>President <a href=\"x\">Bill Clinton</a> visited <a href=\"y\">Paris</a> today.</p></body></html>",
    "<html><body>\n<p>The <a href=\"z\">Seine</a> flows to the sea.</p></body></html>")
  // JUnit makes a new instance for each test, so this body rewrites the fixture before every test.
  new File(ConfInfo.wiliLinks).getParentFile.mkdirs()
  val links = new PrintWriter(ConfInfo.wiliLinks, "UTF-8")
  for ((html, i) <- pages.zipWithIndex) {
    // Page i goes to wiliFiles/000000/i.gz; for example, the second page goes to 000000/1.gz.
    val f = new File("%s/%06d/%d.gz".format(ConfInfo.wiliFiles, 0, i))
    f.getParentFile.mkdirs()
    val out = new GZIPOutputStream(new FileOutputStream(f)); out.write(html.getBytes("UTF-8")); out.close()
    links.print("URL\thttp://p" + i + ".org/\n")
    for (m <- Seq("Bill Clinton", "Paris", "Seine") if html.contains(">" + m + "<"))
      // The offset points just past the anchor's opening '>', and spaces in the URL title become
      // underscores; for example, Seine in the second page is at 32.
      links.print("MENTION\t" + m + "\t" + (html.indexOf(">" + m + "<") + 1) + "\thttp://en.wikipedia.org/wiki/" + m.replace(' ', '_') + "\n")
    // A blank line ends each page's block.
    links.print("\n")
  }
  links.close()

  def printed(main: => Unit): String = {
    val buf = new ByteArrayOutputStream()
    Console.withOut(buf)(main)
    buf.toString("UTF-8")
  }

  @Test def job38QueriesWithTheirPagesContextAndMentions(): Unit = {
    val qs = WiliQueryLoader.allQueries
    // Ids are the page index and the mention offset; for example, Bill Clinton follows 37
    // characters of markup and text, giving 0#37.
    assertEquals(Seq("0#37", "0#74", "1#32"), qs.map(_.queryId))
    assertEquals(Seq("Bill Clinton", "Paris", "Seine"), qs.map(_.name))
    assertEquals(Some("http://en.wikipedia.org/wiki/Seine"), qs(2).groundTruthWikiTitle)
    assertEquals(Seq("Bill Clinton", "Paris"), qs(1).asInstanceOf[WiliQueryImpl].wilidoc.mentions.map(_.name))
    assertTrue(qs(2).contextTerms.contains("flows"))
    assertTrue(printed(App.main(Array())).contains("Bill Clinton\nParis\n"))
  }

  @Test def job39TextAroundEachMention(): Unit = {
    val out = printed(AnchorTextTrainingDataGeneratorApp.main(Array()))
    assertTrue(out.contains("mention:Seine offset: 32\n"))
    assertTrue(out.contains("rawText:  href=\"z\">Seine</a> flows\n"))
    // the job closes the pages it read
    val open = new File("/proc/self/fd").listFiles.toSeq.flatMap(f => scala.util.Try(Files.readSymbolicLink(f.toPath).toString).toOption)
    assertFalse(open.mkString("\n"), open.exists(_.startsWith(new File(ConfInfo.wiliFiles).getCanonicalPath)))
  }
}
