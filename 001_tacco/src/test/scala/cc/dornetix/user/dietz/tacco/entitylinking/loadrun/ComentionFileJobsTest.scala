/*
 * Tests two entity-linking job generators on the corpus that TacTestData.load writes.
 * ComentionFileRewriter must write a skinny copy of a co-mention file that drops the co-mentions
 * but keeps the query mentions and mention-entity features. ConversionScriptGenerator must write
 * one cluster job line per 2012 query.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.File

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tacco.data.{GalagoWikipediaEntity, TacELQuery, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, CoMentions, QueryMention}
import cc.dornetix.user.dietz.tacco.entitylinking.prep.{CoMentionTacSerializer, SerialCoMention}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class ComentionFileJobsTest {
  @Test def rewritesEachQueryFileWithoutCoMentions(): Unit = {
    TacTestData.load
    val query = TacELQueryImpl(TacTestData.apw, "PER", "EL3", "Hillary Rodham Clinton", "E0000002")
    val hillary = new GalagoWikipediaEntity("Hillary_Rodham_Clinton", 2, Map(), 1.5, null, Seq("E0000002"))
    val qm = new QueryMention("EL3", query, Some(new CandEntity("x", hillary)), Seq(new CandEntity("x", hillary)))
    val dir = ConfInfo.serialComentionPath + "tac/" + TacTestData.apw + "/"
    new File(dir).mkdirs()
    // The rewriter finds the file under serialComentionPath/tac/<doc id>/ by query id and writes
    // EL3_skinny.scm.xml beside it.
    CoMentionTacSerializer.write(dir + "EL3.scm.xml", new SerialCoMention[TacELQuery, WikipediaEntity](TacTestData.apw, "tac",
      Seq(qm), CoMentions.buildFrom(Seq(qm)), Seq((query, hillary) -> Map("galago" -> 1.5)), Seq()))

    ComentionFileRewriter.main(Array())
    // EL1, EL2 and EL4 have no file and are skipped.
    val skinny = CoMentionTacSerializer.read(dir + "EL3_skinny.scm.xml")
    assertTrue(skinny.comention.isEmpty)
    assertEquals(Seq("EL3"), skinny.queryMentions.map(_.string))
    // The key is rebuilt from the read query and the same entity, so the lookup succeeds only if
    // both equal the written pair.
    assertEquals(Map("galago" -> 1.5), skinny.m2eFeatures.toMap.apply((skinny.queryMentions.head.data.asInstanceOf[TacELQuery], hillary)))
  }

  @Test def writesOneJobLinePerQuery(): Unit = {
    TacTestData.load
    // Listing the script path with empty text makes withFiles delete it, and any folder it made,
    // after the body.
    TacTestData.withFiles("./scripts/link-tac-jobs-2012swarm0.sh" -> "") {
      ConversionScriptGenerator.main(Array())
      // EL5 and EL6 are the corpus's 2012 queries, expected in file order.
      assertEquals(Seq("EL5", "EL6").map(q => s"qsub -b y -l mem_free=4G -l mem_token=4G -cwd -o ./out/$q -e ./err/$q /work1/labgroup/jdoe/tacco/scripts/runEntityLinker.sh $q"),
        Source.fromFile("./scripts/link-tac-jobs-2012swarm0.sh").getLines().toSeq)
    }
  }
}
