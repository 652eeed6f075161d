/*
 * Runs the SVM linking app on the test index and checks that it writes no predictions and names
 * EL4 as a query without candidates. It also checks that it prints a NaN accuracy along with
 * timing information.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.svm

import java.io.{ByteArrayOutputStream, File}

import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class SvmEntityLinkingAppTest {
  @Test def computesThePairsFeaturesAndEndsWithoutPredictions(): Unit = {
    GalagoTestIndex.load
    new File(ConfInfo.predictionOutput).getParentFile.mkdirs()
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(SvmEntityLinkingApp.main(Array()))
    assertEquals(Seq(), Source.fromFile(ConfInfo.predictionOutput).getLines().toSeq)
    assertTrue(out.toString, out.toString.contains("no candidates found for queries: \nTacELQueryImpl(eng-NG-31-101177-10944212,PER,EL4,"))
    // With no predictions, the accuracy over all queries is NaN.
    assertTrue(out.toString, out.toString.contains("all:\tNaN") && out.toString.contains("TimerInfo"))
  }
}
