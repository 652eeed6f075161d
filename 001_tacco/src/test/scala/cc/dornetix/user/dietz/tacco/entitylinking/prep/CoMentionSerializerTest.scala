package cc.dornetix.user.dietz.tacco.entitylinking.prep

import cc.dornetix.user.dietz.tacco.data.{DocumentEntityMention, GalagoWikipediaEntity, TacELQuery, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, CoMentions, QueryMention}
import cc.dornetix.user.dietz.tacco.nlp.NlpData.{NlpXmlNerMention, Token}
import org.junit.Assert._
import org.junit.Test

class CoMentionSerializerTest {
  def entity(title: String, score: Double, tacIds: String*) = new GalagoWikipediaEntity(title, title.length, Map(), score, null, tacIds)

  @Test def writeThenReadKeepsKeysCandidatesAndCoMentions(): Unit = {
    val bill = entity("Bill_Clinton", 2.5, "E0000001", "E0000004")
    val hillary = entity("Hillary_Rodham_Clinton", -1.25, "E0000002")
    val abc = entity("American_Broadcasting_Company", 0.1)
    val query = TacELQueryImpl("D1", "PER", "EL1", "Bill & \"Clinton\"", "E0000001", groundTruthWikiTitleOption = Some(Some("Bill_Clinton")))
    val chain = new NlpXmlNerMention("Hillary", Seq(Token("Hillary", "PERSON", "NNP", "Hillary", 40, 47)), 1, true, 0, 1, 40, 47, "PERSON")
    val other = DocumentEntityMention("D1", "PERSON", "D1#3", "Hillary", "", isNuissance = true, chain, Seq(chain))
    val qm = new QueryMention("EL1 (D1)", query, Some(new CandEntity("x", bill)), Seq(bill, hillary).map(new CandEntity("x", _)))
    val nuis = new QueryMention("D1#3", other, None, Seq(hillary, abc).map(new CandEntity("x", _)), isNuissance = true)
    val com = CoMentions.buildFrom(Seq(qm, nuis))
    val m2e = for (q <- Seq(qm, nuis); c <- q.candidateEntities) yield (q.data.asInstanceOf[TacELQuery], c.data.asInstanceOf[WikipediaEntity]) -> Map("galago" -> c.data.asInstanceOf[WikipediaEntity].score, "one" -> 1.0)
    val e2e = Seq((bill: WikipediaEntity, abc: WikipediaEntity) -> Map("link" -> 0.3), (hillary: WikipediaEntity, abc: WikipediaEntity) -> Map[String, Double]())
    val file = new java.io.File("target/scm/D1.scm.xml")
    file.getParentFile.mkdirs()
    CoMentionTacSerializer.write(file.getPath, new SerialCoMention[TacELQuery, WikipediaEntity]("D1", "tac", Seq(qm), com, m2e, e2e))

    val scm = CoMentionTacSerializer.read(file.getPath)
    assertEquals(("D1", "tac"), (scm.docId, scm.source))
    val Seq(readQm) = scm.queryMentions
    assertEquals(Seq("EL1", "D1#3"), scm.comention.toSeq.map(_.string))
    val readNuis = scm.comention.toSeq(1)
    assertSame(readQm, scm.comention.head)
    assertTrue(scm.comention.forall(_.comentions eq scm.comention))
    assertEquals(Some("Bill_Clinton"), readQm.data.asInstanceOf[TacELQuery].groundTruthWikiTitle)
    assertEquals("Bill & \"Clinton\"", readQm.data.asInstanceOf[TacELQuery].name)
    assertTrue(readQm.hasGroundTruthAnswer)
    assertEquals("Bill_Clinton", readQm.groundTruthAnswer.string)
    assertFalse(readQm.isNuissance)
    assertTrue(readNuis.isNuissance)
    assertFalse(readNuis.hasGroundTruthAnswer)
    assertEquals(chain.tokens, readNuis.data.asInstanceOf[DocumentEntityMention].nlpData.tokens)

    val cands = readQm.candidateEntities.map(_.data.asInstanceOf[GalagoWikipediaEntity[_]])
    assertEquals(Seq("Bill_Clinton", "Hillary_Rodham_Clinton"), readQm.candidateEntities.map(_.string))
    assertEquals(Seq(Seq("E0000001", "E0000004"), Seq("E0000002")), cands.map(_.tacIds.toSeq))
    assertEquals(Seq(2.5, -1.25), cands.map(_.score))
    // The candidate shared by both mentions is one object.
    assertSame(readQm.candidateEntities(1).data, readNuis.candidateEntities.head.data)

    val m2eMap = scm.m2eFeatures.toMap
    for (q <- Seq(readQm, readNuis); c <- q.candidateEntities)
      assertEquals(Map("galago" -> c.data.asInstanceOf[WikipediaEntity].score, "one" -> 1.0), m2eMap((q.data.asInstanceOf[TacELQuery], c.data.asInstanceOf[WikipediaEntity])))
    assertEquals(4, m2eMap.size)
    val abcRead = readNuis.candidateEntities(1).data.asInstanceOf[WikipediaEntity]
    assertEquals(Seq(((cands(0), abcRead), Map("link" -> 0.3)), ((cands(1), abcRead), Map())), scm.e2eFeatures)
  }
}
