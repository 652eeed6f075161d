package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import java.io.ByteArrayOutputStream

import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import org.junit.Assert._
import org.junit.Test

/**
 * The jobs that print the features of a query and a KB entity, on the TAC test corpus and its
 * Galago index.
 */
class FeatureJobsTest {

  /** the printed features, name -> value */
  def features(main: => Unit): Map[String, String] = {
    GalagoTestIndex.load
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main)
    out.toString("UTF-8").split("\n").filter(_.contains(" . ")).map(l => (l.substring(0, l.lastIndexOf('=')), l.substring(l.lastIndexOf('=') + 1))).toMap
  }

  @Test
  def noNlpFeatures(): Unit = {
    val f = features(UMassNoNLPEntityLinkingFeatureLib.main(Array()))
    val p = "UMassNoNLPEntityLinkingFeatures . "
    // no other candidates: the entity's own share of the score
    assertEquals("1.0", f(p + "galagoscoreNorm"))
    assertEquals("1.0", f(p + "surfaceMatch norm="))
    // one exact anchor "bill clinton" in the index: 1 / (0.5 + 1)
    assertEquals(1 / 1.5, f(p + "linkProb").toDouble, 1e-9)
    assertEquals("1.0", f(p + "exactMatchCount_anchor-exact"))
    // title "bill clinton": log p(bill) + log p(clinton), and the name as a bigram
    assertEquals(2 * math.log(0.5), f(p + "fieldLikelihood_title").toDouble, 1e-9)
    assertEquals("1.0", f(p + "fieldProbability_title"))
    assertEquals("1.0", f(p + "altNameEquals"))
    assertTrue(f.contains(p + "cosineFeature-doc"))
  }
}
