package cc.dornetix.user.dietz.tacco.features.util

import cc.dornetix.user.dietz.tacco.data.{DocumentEntityMention, TacELQueryImpl}
import cc.dornetix.user.dietz.tacco.features.MentionContext
import cc.dornetix.user.dietz.tacco.features.data.MongoToken
import cc.dornetix.user.dietz.tacco.features.mention2mention.StanfordUbcEntityLinkingTacKbpSupervisedDisambiguationFeature
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlNerMention
import cc.factorie.CategoricalDomain
import org.junit.Assert._
import org.junit.Test

class MentionContextIdentifierTest {

  def mention(name: String, begin: Int, isNuissance: Boolean) = {
    val m = new NlpXmlNerMention(name, Seq(), 0, true, 0, 1, begin, begin + 5, "PERSON")
    DocumentEntityMention("D1", "PER", "D1#" + begin, name, "", isNuissance, m, Seq(m))
  }

  /** The nuisance mentions kept are those closest to any chain of the query, by character distance. */
  @Test
  def retainsTheNuisanceMentionsClosestToTheQuery(): Unit = {
    val query = TacELQueryImpl("D1", "PER", "EL1", "Ann", "E1")
    val mentions = Set(mention("Ann", 100, false), mention("Ann", 1000, false),
      mention("Bob", 300, true), mention("Cid", 990, true))
    assertEquals(Seq("Cid"), MentionContextIdentifier.retainCloseMentions(query, mentions, 1).map(_.name))
  }

  /** The end offset is exclusive: a mention ending a sentence, or the sequence, keeps only its sentence. */
  @Test
  def sentenceOfAMentionEndsWithItsLastToken(): Unit = {
    val tokens = Seq(1, 2, 2).zipWithIndex.map { case (s, i) => val t = new MongoToken; t.setWord("w" + i); t.setSentId(s); t }.toIndexedSeq
    assertEquals((Seq("w0"), Seq("w1", "w2")),
      (MentionContext(tokens, 0, 1).sentenceAsTokens.map(_.getWord), MentionContext(tokens, 2, 3).sentenceAsTokens.map(_.getWord)))
  }

  /** Two mentions share the lemmas of nouns, verbs and adjectives up to four tokens around them, not those further off. */
  @Test
  def fourWordWindowLemmasAroundTheMentions(): Unit = {
    val tokens = Seq("Obama", "visit", "the", "the", "the", "the", "the", "election").map { w =>
      val t = new MongoToken; t.setWord(w); t.setLemma(w.toLowerCase); t.setPos(if (w == "the") "DT" else if (w == "visit") "VB" else "NN"); t
    }.toIndexedSeq
    val domain = new CategoricalDomain[String]
    new StanfordUbcEntityLinkingTacKbpSupervisedDisambiguationFeature(MentionContext(tokens, 0, 1), MentionContext(tokens, 0, 1), domain)
    val p = "StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation win_cont_lem_4w "
    assertEquals(Set("obama", "visit"), domain.categoryValues.filter(_.startsWith(p)).map(_.stripPrefix(p)).toSet)
  }
}
