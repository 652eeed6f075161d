/*
 * Loads training instances by selecting the training queries and reading their XML data with the
 * "_m2eOnly" suffix. It prints the raw count, then returns only the instances kept by the ranking
 * filter.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.prep.SerialCoMention

object NilClassifierTrainer {

  def loadTrainingInstances() : Seq[SerialCoMention[TacELQuery, WikipediaEntity]] = {
    val trainingQueries = SimpleRankUtil.selectTrainingQueries
    val trainingInstances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]] = SimpleRankUtil.loadXmlDataForQuerySet(trainingQueries, "_m2eOnly")
    println("Total training instances: " + trainingInstances.size)
    SimpleRankUtil.filterQueriesForRanking(trainingInstances)
  }

  def train(trainingInstances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]) : Unit =  {
      for(instance <- trainingInstances) {
      }
  }
}
