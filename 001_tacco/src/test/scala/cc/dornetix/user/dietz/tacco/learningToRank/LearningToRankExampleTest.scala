package cc.dornetix.user.dietz.tacco.learningToRank

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test

class LearningToRankExampleTest {
  /** Each query, held out in turn, is linked to its true answer by the model trained on the others. */
  @Test def everyHeldOutQueryGetsItsTarget(): Unit = {
    val out = new ByteArrayOutputStream
    Console.withOut(out)(LearningToRankExample.main(Array()))
    val lines = out.toString("UTF-8").trim.split("\n").toSeq
    assertEquals(4, lines.size)
    for (line <- lines) {
      val Array(_, predicted, target) = line.split("\\(|\\) Target:")
      assertEquals(line, target, predicted)
    }
  }
}
