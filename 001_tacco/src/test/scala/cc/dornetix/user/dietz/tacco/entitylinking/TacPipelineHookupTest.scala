/*
 * Checks the NIL and correctness rules of TacPipelineHookup on queries with and without a KB node,
 * and the accuracies that TacEntityLinkingEvaluation derives from five predictions.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.data.{GalagoWikipediaEntity, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.eval.TacEntityLinkingEvaluation
import org.junit.Assert._
import org.junit.Test

class TacPipelineHookupTest {
  val hookup = new TacPipelineHookup {}

  /**
   * groundTruthWikiTitleOption takes Some(title), so a NIL query carries Some(None).
   */
  def query(id: String, nodeId: String, title: Option[String]) = TacELQueryImpl("doc", "PER", id, "name", nodeId, groundTruthWikiTitleOption = Some(title))
  def entity(title: String, tacIds: String*): WikipediaEntity = new GalagoWikipediaEntity(title, 1, Map(), 0.0, null, tacIds)

  val bill = query("Q1", "E0000001", Some("Bill_Clinton"))
  /**
   * The node id is lower case, yet the query still counts as NIL.
   */
  val nil = query("Q2", "nil0001", None)
  val billEntity = entity("Bill_Clinton", "E0000001")
  val hillaryEntity = entity("Hillary_Rodham_Clinton", "E0000002")

  @Test def nilAndTrueCandidateRules(): Unit = {
    assertTrue(hookup.isNilQuery(nil))
    assertFalse(hookup.isNilQuery(bill))
    assertTrue(hookup.isTrueCandidate(bill, billEntity))
    assertFalse(hookup.isTrueCandidate(bill, hillaryEntity))
    // A NIL query has no true candidate, not even one of the same title.
    assertFalse(hookup.isTrueCandidate(query("Q3", "NIL0002", Some("Bill_Clinton")), billEntity))
    assertTrue(hookup.isNilAnswer(None))
    // An answer entity with a NIL TAC id counts as a NIL answer, just like None.
    assertTrue(hookup.isNilAnswer(Some(entity("X", "NIL0003"))))
    assertFalse(hookup.isNilAnswer(Some(billEntity)))
    assertTrue(hookup.isCorrect(nil, Some(entity("X", "NIL0003"))))
    assertFalse(hookup.isCorrect(nil, Some(billEntity)))
    assertFalse(hookup.isCorrect(bill, None))
  }

  @Test def evaluationCounts(): Unit = {
    // Each tuple holds a query, its predicted entity and its NIL cluster.
    val result = new TacEntityLinkingEvaluation(hookup).evaluatePredictions(Seq(
      (bill, Some(billEntity), None),
      (query("Q4", "E0000001", Some("Bill_Clinton")), Some(hillaryEntity), None),
      (query("Q5", "E0000002", Some("Hillary_Rodham_Clinton")), None, None),
      (nil, None, Some("cluster")),
      (query("Q6", "NIL0002", None), Some(billEntity), None)))
    // Q1 and Q2 are correct, 2 of 5. Of the non-NIL queries Q1, Q4 and Q5, only Q1 is correct, 1
    // of 3. Of the NIL queries Q2 and Q6, only Q2 is correct, 1 of 2.
    assertEquals(2.0 / 5, result.accOnAll, 1e-9)
    assertEquals(1.0 / 3, result.accOnNonNil, 1e-9)
    assertEquals(1.0 / 2, result.accOnNil, 1e-9)
    // NIL-ness agrees for Q1, Q4 (a wrong entity is still not NIL) and Q2.
    assertEquals(3.0 / 5, result.nilAcc, 1e-9)
  }
}
