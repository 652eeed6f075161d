/*
 * Runs a trained entity-linking model over the test queries and prints what it predicts. main
 * first loads the saved weights. It then builds context test sets, using no shuffling and no
 * parallel processing, and closes the candidate generator. Next it ranks the test mentions, and
 * finally prints each challenge mention's predicted entity and score, then a per-candidate score
 * dump.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink

import cc.dornetix.user.dietz.tacco.data.TacELQueryImpl
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.QueryMention
import cc.dornetix.user.dietz.tacco.entitylinking.BasicTacPipelineHookup
import cc.dornetix.user.dietz.tacco.util.ConfInfo

object NeighborhoodLinkInferenceTest
  extends ConfigurableFeatureNeighborbasedInferenceRankingMain
    with BasicTacPipelineHookup {
  type RawQuery = TacELQueryImpl

  def printNothing(res: Seq[QueryMention]) = {}

  def printDebug(res: Seq[QueryMention]) {
    res.foreach(r => {
      // Prints the mention, its current answer and the model score of its answer assignment.
      println("**" + r.data + " -> " + r.predictedAnswer + " (" + model.score(Seq(r.answerRef)) + ")")
      for (cand <- r.candidateEntities) {
        // Re-points answerRef at each candidate before scoring, so this dump alters the mentions'
        // assignments and runs last.
        r.answerRef.setDst(cand)(null)
        println("\t -> " + r.predictedAnswer + " (" + model.score(Seq(r.answerRef)) + ")")
      }
    })
    println("------")
  }

  def main(args: Array[String]) {
    importWeights(ConfInfo.modelDir)
    println("---")
    loadTestQueries.foreach(q => println(q.docId))

    // first split the instances
    val ts = new ContextMentionsTrainingSetSelector[RawQuery, RawEntity](
      ConfInfo.maxCandidates, ConfInfo.maxNuissanceCandidates, doShuffle = false,
      findCandidateEntities = findCandidateEntities(_: RawQuery, _: Int),
      isNilQuery,
      (q: RawQuery, ent: RawEntity) => isTrueCandidate(q, ent),
      parallelProcessing = false)
    val testSet = ts.selectContextTestSets(loadTestQueries)
    // Candidate lookups happen during test-set selection, so the generator is closed only after
    // it.
    candidateGenerator.close()

    val testMentions = testSet.testMentions
    testMentions.take(40).foreach(m => {
      println(m.candidateEntities.size)
    })

    predictTopRank(testMentions, 100)

    // Read after predictTopRank so predictedAnswer reflects the ranking.
    val res = testSet.challengeMentions

    println("\n=======================\n")
    res.foreach(r => {
      val score = model.score(Seq(r.answerRef))
      val mention = r.data
      val entity = r.predictedAnswer
      println(mention + " -> " + entity + " (" + score + ")")
    })
    println("\n=======================\n")
    printDebug(res)

    shutdown()
  }
}
