package cc.dornetix.user.dietz.tacco.entitylinking.jink

import java.io.{ByteArrayOutputStream, File}

import cc.dornetix.user.dietz.tacco.TacTestData.{apw, ng, withFiles}
import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp.TacNoNilEntityLinkingApp
import cc.dornetix.user.dietz.tacco.features.kbentity2kbentity.Entity2EntityFeatureConfig
import cc.dornetix.user.dietz.tacco.foccoref.FoccorefPipelineMainTest
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/**
 * Jobs 45 and 46 on the TAC test corpus with the base ranker of job 30 in modelDir: EL3 "Hillary
 * Rodham Clinton" has the co-mentions Bill Clinton and Amherst in its document (NLP files), EL4
 * "Joe Nobody" no candidate.
 */
class JinkJobsTest {
  def run(main: => Unit): String = {
    GalagoTestIndex.load
    new File(ConfInfo.modelDir).mkdirs()
    new File(ConfInfo.modelDir).listFiles().foreach(_.delete())
    new File(ConfInfo.predictionOutput).getParentFile.mkdirs()
    val names = Seq("Bill", "Hillary", "Rodham", "Clinton", "Joe", "Nobody").map(_ -> "PERSON").toMap ++ Map("Amherst" -> "LOCATION", "ABC" -> "ORGANIZATION")
    val nlp = new FoccorefPipelineMainTest
    val out = new ByteArrayOutputStream()
    withFiles(nlp.nlp(apw, "tac", "Former President Bill Clinton spoke in Amherst. Hillary Rodham Clinton joined him.", names),
      nlp.nlp(ng, "tac", "The ABC network showed the game and Joe Nobody watched it.", names)) {
      Console.withOut(new ByteArrayOutputStream())(TacNoNilEntityLinkingApp.main(Array()))
      Console.withOut(out)(main)
    }
    out.toString("UTF-8")
  }

  @Test def pipelineTrainsTheLinkModelAndLinksTheTestQueries(): Unit = {
    val out = run(NeighborhoodLinkPipeline.main(Array()))
    assertEquals(Seq("EL3\tE0000002\tPERSON", "EL4\tNIL001\tPER"), Source.fromFile(ConfInfo.predictionOutput).getLines().toList)
    assertTrue(out, out.contains("all:\t1.0\nnon-Nil:\t1.0\nNil:\t1.0"))
    assertTrue(new File(ConfInfo.modelDir, "LinkModelTemplate").exists)
    // the link domain holds the names that the link feature vectors use
    assertTrue(out, out.contains("NeighborLinker: category: DummyLinkNeighborhoodEnity2EntityFeatures . sameLetters="))
  }

  @Test def inferencePrintsEachChallengeQuerysAnswer(): Unit = {
    val out = run(NeighborhoodLinkInferenceTest.main(Array()))
    assertTrue(out, out.contains("EL3,Hillary Rodham Clinton,E0000002,false,None) -> Answer: Hillary_Rodham_Clinton (5043192) ("))
  }

  /** The jobs fill the link domain from the families' categories, as no enabled family needs caching per pair. */
  @Test def enabledLinkFeatureFamiliesNeedNoCachingByExample(): Unit = {
    val config = new Entity2EntityFeatureConfig(Array("dummy", "umassText"), (_, _, _) => (), (_, _, _) => ())
    assertFalse(config.requiresCachingByExample)
  }
}
