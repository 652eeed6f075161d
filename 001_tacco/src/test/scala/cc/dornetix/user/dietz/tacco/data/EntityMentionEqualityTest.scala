/*
 * Checks that a TacELQueryNerMention compares by value over every field, and never equals the
 * TacELQueryImpl that holds the same values.
 */
package cc.dornetix.user.dietz.tacco.data

import org.junit.Assert._
import org.junit.Test

class EntityMentionEqualityTest {
  @Test def valueEqualityOverAllFields(): Unit = {
    val q = TacELQueryImpl("d1", "PER", "EL1", "Bill Clinton", "E0000001")
    def mention(orig: Option[TacELQuery2]) = new TacELQueryNerMention("d1", "PER", "EL1", "Bill Clinton", "E0000001", false, q, orig, Seq())
    assertEquals(1, Set(mention(Some(q)), mention(Some(q))).size)
    // The two mentions differ only in their optional original query, so the set keeps both.
    assertEquals(2, Set(mention(Some(q)), mention(None)).size)
    assertNotEquals(q, mention(None))
    assertNotEquals(mention(None), q)
  }
}
