/*
 * Runs three debug tools on a small file placed at the fixed path each one reads, capturing the
 * console output. The test compares the tab-separated rows they print, which join the file with
 * the loaded test queries.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.debug

import java.io.ByteArrayOutputStream

import cc.dornetix.user.dietz.tacco.TacTestData
import org.junit.Assert._
import org.junit.Test

/** The tools read the files written in their code; each test puts one there and removes it. */
class DebugToolsTest {
  /**
   * withFiles keeps the file in place only while main runs; only printed lines starting with EL
   * are kept.
   */
  def rows(path: String, text: String)(main: => Unit): Seq[String] = {
    TacTestData.load
    val out = new ByteArrayOutputStream
    TacTestData.withFiles(path -> text)(Console.withOut(out)(main))
    out.toString.split("\n").filter(_.startsWith("EL"))
  }

  @Test def debugEval(): Unit = {
    assertEquals(Seq("EL3\tHillary Rodham Clinton\tSome(Hillary_Rodham_Clinton)\tBill_Clinton\tfalse\t" + TacTestData.apw),
      rows("/Users/jdoe/prelim/tac-competition/a-eval.txt", "QueryId\tGround Truth\tPredict\tIsCorrect\tisNilMatch\n" +
        "EL3\tSome(Hillary_Rodham_Clinton)\tE0000001\tfalse\ttrue\nEL4\tNone\tE0000003\tfalse\tfalse\n")(DebugEval.main(Array())))
  }

  @Test def debugNilPredict(): Unit = {
    // The EL3 and EL1 rows of the file print nothing; EL4's rows are numbered 1 and 2 in file
    // order.
    assertEquals(Seq("EL4\tJoe Nobody\tNIL0001\t   \t1\tE0000003\tAmerican_Broadcasting_Company\t0.9\tfalse\t0.2\t" + TacTestData.ng,
      "EL4\tJoe Nobody\tNIL0001\t   \t2\tE0000001\tBill_Clinton\t0.5\ttrue\t0.7\t" + TacTestData.ng),
      rows("/Users/jdoe/prelim/tacco/crossresult/na-eval.rank", "EL3 E0000002 0.8 true 0.6 wiki\n" +
        "EL4 E0000003 0.9 false 0.2 wiki\nEL4 E0000001 0.5 true 0.7 wiki\nEL1 E0000003 0.9 false 0.1 wiki\n")(DebugNilPredict.main(Array())))
  }

  @Test def debugRanking(): Unit = {
    // The row whose entity is the query's true answer, E0000002, is marked with ***.
    assertEquals(Seq("EL3\tHillary Rodham Clinton\tE0000002\t   \t1\tE0000001\tBill_Clinton\t0.9\tfalse\t0.1\t" + TacTestData.apw,
      "EL3\tHillary Rodham Clinton\tE0000002\t***\t2\tE0000002\tHillary_Rodham_Clinton\t0.5\tfalse\t0.1\t" + TacTestData.apw),
      rows("./eval.rank", "EL1 E0000001 0.9 false 0.1 wiki\nEL3 E0000001 0.9 false 0.1 wiki\n" +
        "EL3 E0000002 0.5 false 0.1 wiki\nEL4 E0000003 0.9 false 0.2 wiki\n")(DebugRanking.main(Array())))
  }
}
