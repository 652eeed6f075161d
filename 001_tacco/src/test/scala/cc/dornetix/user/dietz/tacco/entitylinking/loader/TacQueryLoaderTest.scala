/*
 * Checks how TacCompetitionQueryLoader splits the test queries into train, test and 2012 sets,
 * that NIL queries carry no ground-truth title, and that query text comes from the source
 * document. It then checks that switching on the query-count restrictions keeps every query when
 * the limits exceed the number loaded.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tacco.data.TacELQueryImpl
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

class TacQueryLoaderTest {
  @Test def splitIntoTrainAndTestWithNilQueries(): Unit = {
    TacTestData.load
    val (train, test) = TacCompetitionQueryLoader.splitQueries[TacELQueryImpl]()
    assertEquals(Seq("EL1", "EL2"), train.map(_.queryId))
    assertEquals(Seq("EL3", "EL4"), test.map(_.queryId))
    assertEquals(Seq("EL5", "EL6"), TacCompetitionQueryLoader.test2012Queries[TacELQueryImpl].map(_.queryId))
    val Seq(q3, q4) = test
    assertEquals(("PER", "E0000002", Some("Hillary_Rodham_Clinton")), (q3.enttype, q3.nodeId, q3.groundTruthWikiTitle))
    assertEquals(("NIL0001", None), (q4.nodeId, q4.groundTruthWikiTitle))
    // the text of the query's source document, found through TacFileMap
    assertTrue(q3.fullText.endsWith("Hillary Rodham Clinton joined him."))
    // Context terms are lower-cased, and "in" between spoke and amherst is left out.
    assertEquals(Seq("former", "president", "bill", "clinton", "spoke", "amherst"), q3.contextTerms.take(6))
  }

  /** With restriction on and counts (100) above the loaded queries, every query is kept. */
  @Test def restrictionToMoreQueriesThanLoadedKeepsAll(): Unit = {
    TacTestData.load
    // The restriction flags are set through reflection and reset in finally, so later tests see
    // them switched off.
    val flags = Seq("restricTrainQueries", "restricTestQueries").map(ConfInfo.getClass.getDeclaredField)
    flags.foreach { f => f.setAccessible(true); f.setBoolean(ConfInfo, true) }
    try {
      assertEquals((100, 100), (ConfInfo.numTrainQueries, ConfInfo.numTestQueries))
      val (train, test) = TacCompetitionQueryLoader.splitQueries[TacELQueryImpl]()
      assertEquals((Seq("EL1", "EL2"), Seq("EL3", "EL4")), (train.map(_.queryId), test.map(_.queryId)))
      assertEquals(Seq("EL5", "EL6"), TacCompetitionQueryLoader.test2012Queries[TacELQueryImpl].map(_.queryId))
    } finally flags.foreach(_.setBoolean(ConfInfo, false))
  }
}
