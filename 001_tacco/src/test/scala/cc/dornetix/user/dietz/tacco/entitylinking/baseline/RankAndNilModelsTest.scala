/*
 * Trains the ranker and the NIL classifier on four queries that all share six candidate entities,
 * and requires them to get the two unseen test queries right. It then exports their weights under
 * target, imports them into new instances and demands the same predictions and scores.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import java.io.File

import cc.dornetix.user.dietz.tacco.data.{TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil.ConfigurableNilClassifyMain
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.ConfigurableFeatureRankingMain
import org.junit.Assert._
import org.junit.Test

/**
 * The ranker and the NIL classifier on a small separable set (test.properties: llcsurf features),
 * and their exported weights imported into fresh models.
 */
class RankAndNilModelsTest {
  /**
   * A minimal WikipediaEntity: only its title and id vary, and most other members are constants.
   */
  case class Entity(wikipediaTitle: String, wikipediaId: Int) extends WikipediaEntity {
    def title = wikipediaTitle; def metadata = Map(); def tacId = ""; def tacIds = Nil; def stringId = title
    def fullText = name; def tokens = name.split(" "); def score = 0.0; def source = "wiki"
  }

  val titles = Seq("Barack_Obama", "George_W._Bush", "Bill_Clinton", "Hillary_Clinton", "Angela_Merkel", "Vladimir_Putin")

  /** Every query has all entities as candidates; its answer is the title given. */
  def queries(qs: (String, String)*): Seq[QueryMention] = qs.map { case (name, title) =>
    // Candidates are rebuilt for each query, each with its title as its string and the title's
    // position as its wikipedia id; for example, Bill_Clinton gets 2.
    val cands = titles.zipWithIndex.map { case (t, i) => new CandEntity(t, Entity(t, i)) }
    // The ground truth is the candidate whose string equals the title; find gives None if the
    // title is not among titles.
    new QueryMention(name, TacELQueryImpl("doc", "PER", name, name, "", groundTruthWikiTitleOption = Some(Some(title))), cands.find(_.string == title), cands)
  }

  def train = queries("Obama" -> "Barack_Obama", "Bill Clinton" -> "Bill_Clinton", "Merkel" -> "Angela_Merkel", "George W. Bush" -> "George_W._Bush")

  def test = queries("Putin" -> "Vladimir_Putin", "Hillary Clinton" -> "Hillary_Clinton")

  /** Pairs of each query with each candidate, labelled NIL unless the candidate is the answer. */
  def nilPairs(qs: Seq[QueryMention]) = qs.flatMap(q => q.candidateEntities.map(c => new NilLabeledPair(q, c, Some(c != q.groundTruthAnswer))))

  /**
   * Option guards against the null that listFiles returns when the directory does not exist yet.
   */
  def emptyDir(path: String) = {
    val dir = new File(path)
    Option(dir.listFiles).foreach(_.foreach(_.delete()))
    path
  }

  @Test def rankerLearnsAndItsWeightsImport(): Unit = {
    val ranker = new ConfigurableFeatureRankingMain()
    ranker.trainRank(train, 10)
    val predicted = ranker.predictTopRank(test, 1)
    predicted.foreach(q => assertEquals(q.string, q.groundTruthAnswer, q.predictedAnswer))

    val dir = emptyDir("target/rank-model")
    ranker.exportWeights(dir)
    val imported = new ConfigurableFeatureRankingMain()
    imported.importWeights(dir)
    // Both models must pick the same answer and must give each candidate of the full ranking the
    // same score in the same order.
    for ((q, r) <- predicted.zip(imported.predictTopRank(test, 1))) {
      assertEquals(q.predictedAnswer, r.predictedAnswer)
      for (((c1, s1), (c2, s2)) <- ranker.predictFullRank(q).zip(imported.predictFullRank(r))) {
        assertEquals(c1, c2)
        assertEquals(s1, s2, 1e-9)
      }
    }
  }

  @Test def nilClassifierLearnsAndItsWeightsImport(): Unit = {
    val classifier = new ConfigurableNilClassifyMain()
    classifier.trainClassify(nilPairs(train), 10)
    val predicted = classifier.predictClassify(nilPairs(test), 1)
    // Each predicted label must equal its target label.
    predicted.foreach(p => assertEquals(p.toString, p.label.target.categoryValue, p.label.categoryValue))

    val dir = emptyDir("target/nil-model")
    classifier.exportWeights(dir)
    val imported = new ConfigurableNilClassifyMain()
    imported.importWeights(dir)
    // The original scores the pairs it already predicted, and the import scores fresh pairs; both
    // results must be equal.
    assertEquals(classifier.predictScoredClassify(predicted, 1), imported.predictScoredClassify(nilPairs(test), 1))
  }
}
