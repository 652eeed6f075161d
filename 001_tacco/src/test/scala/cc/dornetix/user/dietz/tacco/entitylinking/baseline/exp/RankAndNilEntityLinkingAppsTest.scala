/*
 * Runs each of three linking apps on an empty model directory, checks their shared outcome through
 * run, and then checks the ranking rows and saved model files specific to each app.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import java.io.{ByteArrayOutputStream, File}

import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/**
 * Jobs 30-32 on the TAC test corpus: trained on EL1 and EL2, they link EL3 "Hillary Rodham
 * Clinton" (candidates Hillary_Rodham_Clinton, Bill_Clinton) and report EL4 "Joe Nobody", which
 * has no candidate, as NIL.
 */
class RankAndNilEntityLinkingAppsTest {
  /**
   * Empties modelDir first, so the model checks see only what this app wrote. It asserts the
   * prediction file and printed accuracies common to all three apps, then returns the output with
   * each ranking row cut down to five fields.
   */
  def run(main: => Unit): (String, Seq[String]) = {
    GalagoTestIndex.load
    new File(ConfInfo.modelDir).mkdirs()
    new File(ConfInfo.modelDir).listFiles().foreach(_.delete())
    new File(ConfInfo.predictionOutput).getParentFile.mkdirs()
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main)
    assertEquals(Seq("EL3\tE0000002\tPER", "EL4\tNIL001\tPER"), Source.fromFile(ConfInfo.predictionOutput).getLines().toSeq)
    assertTrue(out.toString, out.toString.contains("all:\t1.0\nnon-Nil:\t1.0\nNil:\t1.0"))
    // ranking rows: query, TAC ids, isNil, whether it has a NIL score, source
    (out.toString, Source.fromFile(ConfInfo.rankingOutput).getLines().map(_.split(" "))
      .map(r => Seq(r(0), r(1), r(3), r(4).toDouble != 0, r(5)).mkString(" ")).toList)
  }

  /**
   * Tells whether the app saved a model file of that name in modelDir.
   */
  def model(name: String): Boolean = new File(ConfInfo.modelDir, name).exists

  @Test def noNilLinksToTheTopRankedCandidate(): Unit = {
    val (_, ranking) = run(TacNoNilEntityLinkingApp.main(Array()))
    // Both candidates of EL3 are ranked, and neither row has a NIL score.
    assertEquals(Seq("EL3 E0000002 false false wiki", "EL3 E0000001,E0000004 false false wiki"), ranking)
    assertTrue(model("RankModelTemplate"))
  }

  @Test def wikiRanksAndClassifiesEachCandidateForNil(): Unit = {
    val (out, ranking) = run(TacWikiEntityLinkingMain.main(Array()))
    assertEquals(Seq("EL3 E0000002 false true wiki", "EL3 E0000001,E0000004 false true wiki"), ranking)
    assertTrue(out, out.contains("training NIL from 2 examples. pos: 0 neg: 2"))
    assertTrue(model("RankModelTemplate") && model("NilClassifyFeatureModelTemplate"))
  }

  @Test def noRankTakesTheFirstCandidate(): Unit = {
    val (out, ranking) = run(TacWikiNoRankEntityLinkingApp.main(Array()))
    // EL3 gets a row for its first candidate only, and no RankModelTemplate is required.
    assertEquals(Seq("EL3 E0000002 false false wiki"), ranking)
    assertTrue(out, out.contains("training NIL from 2 examples. pos: 0 neg: 2"))
    assertTrue(model("NilClassifyFeatureModelTemplate"))
  }
}
