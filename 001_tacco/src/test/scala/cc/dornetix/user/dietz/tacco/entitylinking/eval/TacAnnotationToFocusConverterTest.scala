/*
 * Runs the converter on a prediction file with one KB answer and one NIL answer and checks that
 * its output keeps only the KB answer.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.eval

import cc.dornetix.user.dietz.tacco.TacTestData
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class TacAnnotationToFocusConverterTest {
  @Test def keepsNonNilQueries(): Unit = {
    TacTestData.load
    // The empty file x makes the output directory exist.
    TacTestData.withFiles("./final_submission/eval2012crazyprf/tac_retrieval_baseline.rankPrediction1000.0" ->
      "EL5\tE0000001\tPER\nEL6\tNIL001\tPER\n", "./eval2012FullWikiContextDiscountNonNil/x" -> "") {
      TacAnnotationToFocusConverterApp.main(Array())
      assertEquals(List("EL5\tE0000001\tPER"),
        Source.fromFile("./eval2012FullWikiContextDiscountNonNil/crazyprf_tac_retrieval_baseline.rankPrediction1000.0").getLines().toList)
    }
  }
}
