package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.File

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tacco.TacTestData.write
import cc.dornetix.user.dietz.tacco.data.{GalagoWikipediaEntity, TacELQuery, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, CoMentions, QueryMention}
import cc.dornetix.user.dietz.tacco.entitylinking.loadrun.LoadrunTestData.output
import cc.dornetix.user.dietz.tacco.entitylinking.prep.{CoMentionTacSerializer, SerialCoMention}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/**
 * Jobs 48 and 49 on document files of two mentions, "Bill" and "Clinton", both with the candidates
 * Bill Clinton and Hillary Rodham Clinton. Only Bill's name feature tells its answer; the link
 * feature "married" of the two entities tells the other's.
 */
class NeighborLoadJobsTest {
  val bill = new GalagoWikipediaEntity[TacELQuery]("Bill_Clinton", 1, Map(), 1.0, null, Seq("E0000001"))
  val hillary = new GalagoWikipediaEntity[TacELQuery]("Hillary_Rodham_Clinton", 2, Map(), 1.0, null, Seq("E0000002"))

  /** source/doc.scm.xml with the mentions (query id, name, truth, nuisance); the first one's name feature is on. */
  def scm(source: String, doc: String, mentions: (String, String, WikipediaEntity, Boolean)*): Unit = {
    val qms = mentions.map { case (qid, name, truth, nuis) =>
      val q = TacELQueryImpl(doc, "PER", qid, name, truth.tacId, nuis, Some(if (nuis) None else Some(truth.wikipediaTitle)))
      new QueryMention(qid, q, if (nuis) None else Some(new CandEntity("x", truth)), Seq(bill, hillary).map(new CandEntity("x", _)), nuis)
    }
    val m2e = for (qm <- qms; e <- Seq(bill, hillary)) yield
      ((qm.data.asInstanceOf[TacELQuery], e: WikipediaEntity), Map("name" -> (if (qm == qms.head && e == bill) 1.0 else 0.0)))
    val e2e = for (e1 <- Seq(bill, hillary); e2 <- Seq(bill, hillary)) yield ((e1: WikipediaEntity, e2: WikipediaEntity), Map("married" -> (if (e1 != e2) 1.0 else 0.0)))
    new File(ConfInfo.serialComentionPath + source).mkdirs()
    CoMentionTacSerializer.write(ConfInfo.serialComentionPath + source + "/" + doc + ".scm.xml",
      new SerialCoMention[TacELQuery, WikipediaEntity](doc, "tac", qms, CoMentions.buildFrom(qms), m2e, e2e))
  }

  /** Empty document folders and model folder; the base ranker weighs the name feature. */
  def clean(): Unit = {
    TacTestData.load
    for (d <- Seq(ConfInfo.serialComentionPath + "wiki", ConfInfo.serialComentionPath + "tac", ConfInfo.modelDir);
         f <- Option(new File(d).listFiles).getOrElse(Array()); if f.isFile) f.delete()
    write(ConfInfo.modelDir + "RankingFeatureVectorDomainClass", "#frozen = false\nname\n")
    write(ConfInfo.modelDir + "RankModelTemplate", "2.0\n")
    new File(ConfInfo.predictionOutput).getParentFile.mkdirs()
  }

  @Test def trainsTheLinkModelOnThreeOfFourArticlesAndLinksTheFourth(): Unit = {
    clean()
    for (a <- 1 to 4) scm("wiki", "Article" + a, ("A" + a + "#0", "Bill", bill, false), ("A" + a + "#1", "Clinton", hillary, false))
    val out = output(NeighborLoadrunMain.main(Array()))
    assertTrue(new File(ConfInfo.modelDir, "LinkModelTemplate").exists)
    assertTrue(out, out.contains("all:\t1.0"))
    assertEquals(Seq("E0000001", "E0000002"), Source.fromFile(ConfInfo.predictionOutput).getLines().map(_.split("\t")(1)).toList)
  }

  @Test def linksTheChallengeQueryThroughItsNuisanceCoMention(): Unit = {
    clean()
    write(ConfInfo.modelDir + "LinkingFeatureVectorDomainClass", "#frozen = false\nmarried\n")
    write(ConfInfo.modelDir + "LinkModelTemplate", "3.0\n")
    scm("tac", TacTestData.apw, ("Bill#0", "Bill", bill, true), ("EL3", "Clinton", hillary, false))
    val out = output(NeighborLoadpredictMain.main(Array()))
    assertTrue(out, out.contains("all:\t1.0"))
    assertEquals(Seq("EL3\tE0000002\tPER"), Source.fromFile(ConfInfo.predictionOutput).getLines().toList)
  }
}
