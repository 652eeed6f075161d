/*
 * Loads the test KB and checks the IdMap lookups between TAC ids, KB titles and Wikipedia titles.
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.TacTestData
import org.junit.Assert._
import org.junit.Test

class IdMapTest {
  @Test def mapsOfTheKb(): Unit = {
    TacTestData.load
    assertEquals("Bill_Clinton", IdMap.tacId2WikiTitleMap("E0000001"))
    assertEquals("ABC", IdMap.tacId2TacTitleMap("E0000003"))
    // A Wikipedia title shared by two TAC ids maps to both, joined by a comma.
    assertEquals("E0000001,E0000004", IdMap.wikiTitle2TacIdMap("Bill_Clinton"))
    assertEquals(None, IdMap.tacId2WikiTitleMap.get("NIL0001"))
  }
}
