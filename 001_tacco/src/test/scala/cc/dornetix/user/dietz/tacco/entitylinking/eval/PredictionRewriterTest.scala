/*
 * Turns an evaluation detail file into TAC predictions, reading paths from the infile and outfile
 * system properties. KB ids are kept, NIL answers get numbered NIL clusters, and the type is UNK.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.eval

import java.io.File

import cc.dornetix.user.dietz.tacco.TacTestData
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class PredictionRewriterTest {
  @Test def evaluationDetailToPredictions(): Unit = {
    TacTestData.write("target/c/eval.txt", "QueryId\tGround Truth\tPredict\tIsCorrect\tisNilMatch\n" +
      "EL3\tSome(Hillary_Rodham_Clinton)\tE0000002\ttrue\ttrue\nEL4\tNone\tNIL\ttrue\ttrue\nEL5\tSome(Bill_Clinton)\tnil\tfalse\tfalse\n")
    // Removes output left by an earlier run, because the rewriter fails on an existing outfile.
    new File("target/c/pred.tab").delete()
    System.setProperty("infile", "target/c/eval.txt")
    System.setProperty("outfile", "target/c/pred.tab")
    PredictionRewriter.main(Array())
    assertEquals(List("EL3\tE0000002\tUNK", "EL4\tNIL001\tUNK", "EL5\tNIL002\tUNK"), Source.fromFile("target/c/pred.tab").getLines().toList)
    // an existing prediction file is kept
    assertTrue(util.Try(PredictionRewriter.main(Array())).isFailure)
  }
}
