package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.{File, PrintWriter}

import cc.dornetix.user.dietz.tacco.data.{GalagoWikipediaEntity, TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.prep.SerialCoMention

object SimpleXmlToSvmFeatureConverter {
  def main(args: Array[String]) {
    // Prepare output
    val trainingSvmFileName = "./data/rankfeaturesTop50/train_all"
    // PrintWriter does not create missing directories.
    new File(trainingSvmFileName).getParentFile.mkdirs()

    // Save training data
    val trainingInstances = loadTrainingInstances()
    writeToSvmFile(trainingSvmFileName, trainingInstances, trainingInstances)

    val testSvmFile = "./data/rankfeaturesTop50/test"
    new File(testSvmFile).getParentFile.mkdirs()

    // Test data
    val testingInstances = loadTestInstances()
    writeToSvmFile(testSvmFile, testingInstances, trainingInstances)
  }

  def loadTrainingInstances() = {
    val trainingQueries = SimpleRankUtil.selectTrainingQueries()
    val trainingInstances = SimpleRankUtil.loadXmlDataForQuerySet(trainingQueries, "_m2eOnly")
    println("Total training instances: " + trainingInstances.size)
    SimpleRankUtil.filterQueriesForRanking(trainingInstances)
  }

  /**
   * Ids of the training instances' feature names, from 1 as RankLib requires, in the set's iteration
   * order. The train and test files and the rankers that apply the model all number features by
   * them, so a feature has the same id in each; a feature no training instance has is left out.
   */
  def featureIds(trainingInstances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]): Map[String, Int] =
    trainingInstances.flatMap(_.m2eFeatures).toMap.values.flatMap(_.keys).toSet.zipWithIndex.map(t => (t._1, t._2 + 1)).toMap

  /** The ids of the training file the model was trained on, for the rankers; loaded once per run. */
  lazy val trainingFeatureIds: Map[String, Int] = featureIds(loadTrainingInstances())

  def loadTestInstances() = {
    val testQueries = SimpleRankUtil.selectTestQueries()
    val testInstances = SimpleRankUtil.loadXmlDataForQuerySet(testQueries, "_m2eOnly")
    println("Total test instances: " + testInstances.size)
    SimpleRankUtil.filterQueriesForRanking(testInstances)
  }

  def writeToSvmFile(outputFile: String, instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]],
                     trainingInstances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]): Unit = {
    val svmInputFile = new File(outputFile)

    // Keys are (query, entity) pairs, as the lookup below uses; if a key repeats, the last one
    // wins.
    val m2eFeatures = instances.flatMap(_.m2eFeatures).toMap

    // assign each feature name of the training instances a numeric index
    val featureDomainMap = featureIds(trainingInstances)

    // Overwrites any existing file.
    val pw = new PrintWriter(svmInputFile)

    for (instance <- instances) {
      // Only the first mention is used; an empty mention list throws.
      val mentionData = instance.queryMentions.head
      val query = mentionData.data.asInstanceOf[TacELQuery]
      var candidates = mentionData.candidateEntities

      // sort by descending score
      candidates = candidates.sortBy(entity => -entity.data.asInstanceOf[GalagoWikipediaEntity[TacELQuery]].score)
      // Keeps the 50 highest-scoring candidates, so rank 0 is the top score.
      candidates = candidates.take(50)

      val tacOnly = false
      if (tacOnly) {
        val tacOnlycandidates = candidates.filter(entity => entity.data.asInstanceOf[GalagoWikipediaEntity[TacELQuery]].tacIds.length > 0)
        println("Tac Cand stats: " + query.queryId + " " + candidates.size + " " + tacOnlycandidates.size)
        candidates = tacOnlycandidates
      }

      val candsWithRank = candidates.zipWithIndex

      for ((entity, rank) <- candsWithRank) {
        val result = entity.data.asInstanceOf[GalagoWikipediaEntity[TacELQuery]]
        val target = if (SimpleRankUtil.isTrueCandidate(query, result)) 1 else 0

        var sb = new StringBuilder()
        sb.append(target)
        sb.append(" ")

        // Add query ID
        sb.append("qid:")
        sb.append(query.queryId)
        sb.append(" ")

        // Throws if this query/candidate pair has no feature entry.
        val docFeatures = m2eFeatures.get(query, result).get
        for ((feature, value) <- docFeatures; if featureDomainMap.contains(feature)) {
          val domain = featureDomainMap(feature)
          sb.append(domain)
          sb.append(":")
          sb.append(value)
          sb.append(" ")
        }

        // Add rank as an extra feature
        sb.append("" + (featureDomainMap.size + 1) + ":")
        sb.append(rank)
        sb.append(" ")

        // Add candidate title as trailing comment
        sb.append("#");
        sb.append(" ");
        sb.append(result.title.trim());

        pw.println(sb.toString())
      }

    }

    pw.close()
  }

}
