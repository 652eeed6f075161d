package cc.dornetix.user.dietz.tacco.features.util

import org.junit.Assert._
import org.junit.Test

class FeatureFormulasTest {

  @Test
  def setMeasures(): Unit = {
    val m = new SetMeasures(Set("a", "b", "c"), Set("b", "c", "d"))
    assertEquals(2, m.intersect)
    assertEquals(2, m.missNum)
    assertEquals(2.0 / 6, m.dice, 1e-9)
    assertEquals(4.0 / 6, m.diceCorrect, 1e-9)
    assertEquals(2.0 / 4, m.jaccard, 1e-9)
    val empty = new SetMeasures(Set[String](), Set[String]())
    assertEquals(0.0, empty.diceCorrect, 0.0)
    assertEquals(0.0, empty.jaccard, 0.0)
  }

  @Test
  def tfidf(): Unit = {
    // mention a a b, entity a b b c; weights a 0.5, b 1.0; c is not a mention term
    val base = TfidfUtil.baseBatchMap(Seq("a", "a", "b"), terms => Map("a" -> 0.5, "b" -> 1.0))
    val m = TfidfUtil.updateBaseMap(Seq("a", "b", "b", "c"), base)
    assertEquals(Set("a", "b"), m.keySet)
    assertEquals(2 * 0.5 * 1 * 0.5 + 1 * 1.0 * 2 * 1.0, TfidfUtil.computeTfidf(m), 1e-9)
    // mention vector (1.0, 1.0), entity vector (0.5, 2.0)
    assertEquals(2.5 / (math.sqrt(2.0) * math.sqrt(4.25)), TfidfUtil.computeCosine(m), 1e-9)
    assertEquals(2.5 / (2.0 + 4.25 - 2.5), TfidfUtil.computeTanimoto(m), 1e-9)
    assertEquals(0.0, TfidfUtil.computeCosine(TfidfUtil.updateBaseMap(Seq("x"), base)), 0.0)
  }

  @Test
  def languageModelSimilarity(): Unit = {
    // "A a, b!" normalizes to a a b; with add-one counts over {a, b, c}: p = (3, 2, 1)/6, q = (2, 1, 2)/5
    val smoothed = LanguageModelFeatures.computeLmSimilarity("A a, b!", "a c", smoothing = true)
    assertEquals(0.135935527, smoothed.klDivergence, 1e-8)
    assertEquals(0.035954983, smoothed.jsDivergence, 1e-8)
    // the cosine of the term frequencies (2, 1, 0) and (1, 0, 1)
    assertEquals(0.632455532, smoothed.cosine, 1e-8)
    assertEquals(1.0 / 3, smoothed.jaccard, 1e-9)
    // maximum likelihood: b is missing from the second text
    val raw = LanguageModelFeatures.computeLmSimilarity("a a b", "a c", smoothing = false)
    assertTrue(raw.klDivergence.isPosInfinity)
    assertEquals(0.294784119, raw.jsDivergence, 1e-8)
    assertEquals(0.0, LanguageModelFeatures.computeLmSimilarity("a", " ", smoothing = true).cosine, 0.0)
  }
}
