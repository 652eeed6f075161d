package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

import cc.dornetix.user.dietz.tacco.TacTestData.apw
import cc.dornetix.user.dietz.tacco.data.{ELQuery, GalagoWikipediaEntity, TacELQueryImpl}
import cc.dornetix.user.dietz.tacco.entitylinking.GalagoTestIndex
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, NilLabeledPair, QueryMention}
import edu.umass.ciir.entitylinking.nil.LogisticRegressionNilClassifier
import org.junit.Assert._
import org.junit.Test

/**
 * The NIL decisions of both NIL pipelines on the test queries EL3 (linkable) and EL4 (no
 * candidate), their logistic classifier giving every pair the probabilities (non-NIL, NIL).
 */
class NilDecisionTest {
  def fixed(p: Array[Double]) = new LogisticRegressionNilClassifier {
    override def predict(vector: Array[Double], queryId: String): Array[Double] = p
  }

  type Decisions = Seq[(String, Option[String], Option[String])]

  /** (query id, TAC id, NIL cluster) of the test predictions after training; and of a pair with a non-wiki answer. */
  def decide(p: Array[Double]): Seq[(Decisions, Decisions)] = {
    GalagoTestIndex.load
    val nonWiki = new GalagoWikipediaEntity[ELQuery]("Hillary_Clinton_fan_club", 7, Map(), 1.0, null, Seq("E0000009"), "fanpage")
    val cand = new CandEntity(nonWiki.toString, nonWiki)
    val wiki = new TacWikiEntityLinking { override val logitNilClassifier = fixed(p) }
    val noRank = new TacWikiNoRankEntityLinking { override val logitNilClassifier = fixed(p) }
    wiki.trainPipeline()
    noRank.trainPipeline()
    val q = wiki.loadTestQueries().head
    def pair = Seq(new NilLabeledPair(new QueryMention(q.toString, q, None, Seq(cand)), cand, None))
    Seq((wiki.predictPipeline().map(e => (e.query.queryId, e.entity.map(_.tacId), e.nilClusterId)),
      wiki.predictNilWithThreshold(pair, 0.5).map(e => (e.query.queryId, e.entity.map(_.tacId), e.nilClusterId))),
      (noRank.predictPipeline().map(e => (e.query.queryId, e.entity.map(_.tacId), e.nilClusterId)),
        noRank.predictNilWithThreshold(pair, 0.5).map(e => (e.query.queryId, e.entity.map(_.tacId), e.nilClusterId))))
  }

  /** Training on EL1, EL2 and EL9 "Clinton" (NIL, with candidates), which alone has NIL probability 0.9 (others 0.3). */
  @Test def trainingKeepsTheThresholdOfTheBestAccuracy(): Unit = {
    GalagoTestIndex.load
    val byQuery = new LogisticRegressionNilClassifier {
      override def predict(vector: Array[Double], queryId: String): Array[Double] =
        if (queryId.contains("EL9")) Array(0.1, 0.9) else Array(0.7, 0.3)
    }
    val el9 = TacELQueryImpl(apw, "PER", "EL9", "Clinton", "NIL0009")
    val wiki = new TacWikiEntityLinking { override val logitNilClassifier = byQuery
      override def loadTrainQueries() = super.loadTrainQueries() :+ el9 }
    val noRank = new TacWikiNoRankEntityLinking { override val logitNilClassifier = byQuery
      override def loadTrainQueries() = super.loadTrainQueries() :+ el9 }
    // thresholds 0.3 to 0.88 link EL1 and EL2 and leave EL9 NIL; 1.0 would link EL9 too
    for (train <- Seq(wiki.trainPipeline().map(e => (e.query.queryId, e.entity.isDefined)),
      noRank.trainPipeline().map(e => (e.query.queryId, e.entity.isDefined))))
      assertEquals(Seq(("EL1", true), ("EL2", true), ("EL9", false)), train)
  }

  @Test def nilOnlyWhenTheClassifierFindsNilMoreLikely(): Unit = {
    for ((test, nonWiki) <- decide(Array(0.4, 0.6))) {
      assertEquals(Seq(("EL3", None, None), ("EL4", None, None)), test)
      assertEquals(Seq(("EL3", None, None)), nonWiki)
    }
    // a tie is not NIL; a non-wiki answer is NIL, clustered by its title; no candidate, NIL
    for ((test, nonWiki) <- decide(Array(0.5, 0.5))) {
      assertEquals(Seq(("EL3", Some("E0000002"), None), ("EL4", None, None)), test)
      assertEquals(Seq(("EL3", None, Some("Hillary_Clinton_fan_club"))), nonWiki)
    }
  }
}
