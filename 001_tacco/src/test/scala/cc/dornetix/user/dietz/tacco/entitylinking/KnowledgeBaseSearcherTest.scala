package cc.dornetix.user.dietz.tacco.entitylinking

import java.io.{File, PrintWriter}

import edu.umass.ciir.memindex.Query
import org.junit.Assert._
import org.junit.Test

class KnowledgeBaseSearcherTest {

  def write(f: File, s: String): Unit = { f.getParentFile.mkdirs(); val w = new PrintWriter(f, "UTF-8"); w.print(s); w.close() }

  def doc(name: String, tacId: String, text: String) =
    "<DOC>\n<DOCNO>" + name + "</DOCNO>\n<tacIds>" + tacId + "</tacIds>\n<TEXT>\n" + text + "\n</TEXT>\n</DOC>\n"

  @Test def ranksByDirichletQueryLikelihoodAndCountsFieldTerms(): Unit = {
    val dir = new File("target/kbsearchertest")
    write(new File(dir, "kb.trectext"),
      doc("Amherst", "E3", "<title>Amherst</title> <text>Amherst is a town</text>") +
      doc("Hillary_Clinton", "E2", "<title>Hillary Clinton</title> <anchor-exact>Clinton</anchor-exact> <text>Hillary Clinton was secretary of state</text>") +
      doc("Bill_Clinton", "E1", "<title>Bill Clinton</title> <anchor-exact>Bill  Clinton</anchor-exact> <text>Bill Clinton was president</text>"))
    write(new File(dir, "galago.json"), "{\"index\": {\"testkb\": \"" + dir.getPath + "/kb.trectext\"}, \"mu\": 10}")
    val kbs = KnowledgeBaseSearcher.getSearcher("testkb", dir.getPath + "/galago.json", true, "localhost", 0, "ql", "testkb")

    val results = kbs.search(new Query("1", "Bill Clinton", 10))
    // Amherst has no query term; Hillary_Clinton lacks "bill". 21 terms in all: bill 2, clinton 5 (the exact anchor "Clinton" is one more).
    assertEquals(Seq("Bill_Clinton", "Hillary_Clinton"), results.map(_.identifier))
    assertEquals(math.log((2 + 10 * 2 / 21.0) / 17) + math.log((2 + 10 * 5 / 21.0) / 17), results.head.score, 1e-9)
    assertEquals(Seq(1, 2), results.map(_.rank))
    assertEquals(1, kbs.search(new Query("2", "Clinton", 1)).size)

    assertEquals(1L, kbs.getFieldTermCount("Bill Clinton", "anchor-exact"))
    assertEquals(2L, kbs.getFieldTermCount("clinton", "title"))
    assertEquals("E1", kbs.getDocument("Bill_Clinton", true).metadata.get("tacIds"))
    assertNull(kbs.getDocument("Barack_Obama", true))
    kbs.close()
  }
}
