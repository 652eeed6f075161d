package cc.dornetix.user.dietz.tacco.entitylinking.loadrun.evaluator

import cc.dornetix.user.dietz.tacco.TacTestData.write
import org.junit.Assert._
import org.junit.Test
import org.lemurproject.galago.core.retrieval.ScoredDocument

import scala.collection.mutable

class GalagoEvaluatorTest {
  @Test def countsTopRankedDocumentOfJudgedQueriesAndNilQueriesApart(): Unit = {
    val qrel = write("target/qrels/eval.qrel", "EL1 0 Bill_Clinton 1\nEL2 0 ABC 1\nEL2 0 Bill_Clinton 0\nEL4 0 Joe 0\n")
    val results = mutable.HashMap(
      // ranks, not array order, decide the top document
      "EL1" -> Array(new ScoredDocument("Hillary", 2, 0.1), new ScoredDocument("Bill_Clinton", 1, 0.9)),
      "EL2" -> Array(new ScoredDocument("Bill_Clinton", 1, 0.9), new ScoredDocument("ABC", 2, 0.5)),
      "EL3" -> Array(new ScoredDocument("Hillary", 1, 0.9)),
      "EL4" -> Array(new ScoredDocument("Joe", 1, 0.9)))
    // EL3 has no judgment and EL4 none relevant: NIL queries, left out of P1 and MRR
    assertEquals(Map("queries" -> 2.0, "nilQueries" -> 2.0, "P1" -> 0.5, "MRR" -> 0.75), GalagoEvaluator.evaluate(qrel.getPath, results))
  }
}
