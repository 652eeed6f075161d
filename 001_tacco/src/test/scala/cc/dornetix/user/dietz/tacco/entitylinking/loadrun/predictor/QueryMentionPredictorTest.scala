package cc.dornetix.user.dietz.tacco.entitylinking.loadrun.predictor

import cc.dornetix.user.dietz.tacco.data.{GalagoWikipediaEntity, TacELQuery, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, QueryMention}
import org.junit.Assert._
import org.junit.Test

class QueryMentionPredictorTest {
  @Test def linksWikiAnswersAndPredictsNilWithoutCandidatesOrForOtherSources(): Unit = {
    val predictor = new QueryMentionPredictor {
      type RawQuery = TacELQuery
      type RawEntity = WikipediaEntity
      def scoreAllCands(query: QueryMention) = query.candidateEntities.map((_, 1.0))
    }
    def qm(qid: String, source: String*) = {
      val cands = source.map(s => new CandEntity("x", new GalagoWikipediaEntity[TacELQuery](qid + "_" + s, 1, Map(), 1.0, null, Seq("E1"), s)))
      val m = new QueryMention(qid, TacELQueryImpl("D", "PER", qid, qid, "E1"), None, cands)
      cands.headOption.foreach(m.answerRef.setDst(_)(null))
      m
    }
    val predictions = predictor.convertRankPrediction(Seq(qm("EL1", "wiki"), qm("EL2", "kb"), qm("EL3")), Seq())
    assertEquals(Seq((Some("EL1_wiki"), None), (None, Some("EL2_kb")), (None, None)),
      predictions.map(p => (p.entity.map(_.wikipediaTitle), p.nilClusterId)))
    // a query without candidates is NIL in every scored entry too
    assertEquals(Seq(), predictions(2).ranking)
  }
}
