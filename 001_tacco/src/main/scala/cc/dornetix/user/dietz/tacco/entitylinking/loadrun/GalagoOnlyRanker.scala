/*
 * Scores each query's best retrieval candidate with a learned ranking model loaded from a file.
 * For each instance, the first query mention's candidates are ordered by descending retrieval
 * score, optionally narrowed to those carrying TAC ids, and the top one is written as a text line
 * of label, qid, mapped features and a rank feature. The model then scores that line. Results are
 * collected per query id.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.data.{GalagoWikipediaEntity, TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.prep.SerialCoMention
import ciir.umass.edu.learning.{DenseDataPoint, RankerFactory}
import org.lemurproject.galago.core.retrieval.ScoredDocument

import scala.collection.mutable

/**
  * Simple implementation of a Galago-Ranker
  */
object GalagoOnlyRanker {

  def evaluateBaseline(instances:Seq[SerialCoMention[TacELQuery, WikipediaEntity]], tacOnly : Boolean, modelFile : String) : mutable.HashMap[String,Array[ScoredDocument]] = {
    val ranker = (new RankerFactory).loadRankerFromFile(modelFile)
    // All instances' mention-entity feature lists are merged into one map keyed by (query,
    // entity); a repeated key keeps the value seen last.
    val m2eFeatures = instances.flatMap(_.m2eFeatures).toMap
    // Feature ids are those of the converter's training file the model was trained on.
    val featureDomainMap: Map[String, Int] = SimpleXmlToSvmFeatureConverter.trainingFeatureIds
    val resultMap = new mutable.HashMap[String, Array[ScoredDocument]]
    for (instance <- instances) {
      // Only the first query mention is used, and an instance with no mentions throws.
      val mentionData = instance.queryMentions.head
      val query = mentionData.data.asInstanceOf[TacELQuery]
      var candidates = mentionData.candidateEntities
      // Negating the score gives descending order, so the strongest retrieval hit comes first.
      candidates = candidates.sortBy(x => -x.data.asInstanceOf[GalagoWikipediaEntity[_]].score)
      if (tacOnly) {
        candidates = candidates.filter(_.data.asInstanceOf[GalagoWikipediaEntity[_]].tacIds.length > 0)
      }
      // only the top-ranked candidate is scored
      val candsWithRank = candidates.zipWithIndex.take(1)

      val scoredDocuments = new mutable.ListBuffer[ScoredDocument]
      for ((entity, rank) <- candsWithRank) {
        val result = entity.data.asInstanceOf[GalagoWikipediaEntity[_]]
        val sb = new StringBuilder
        // The label goes first to match the training line format; 1 marks a correct candidate.
        val target = if (SimpleRankUtil.isTrueCandidate(query, result)) 1 else 0
        sb.append(target)
        sb.append(" ")
        sb.append("qid:")
        sb.append(query.queryId)
        sb.append(" ")
        // This throws if the pair has no feature entry.
        val docFeatures = m2eFeatures.get((query, result)).get
        // Features without an id from training are skipped, so the model only sees ids it knows.
        for (feature <- docFeatures; if featureDomainMap.contains(feature._1)) {
          val domain = featureDomainMap(feature._1)
          sb.append(domain)
          sb.append(":")
          sb.append(feature._2)
          sb.append(" ")
        }
        // The rank feature takes id size+1: with 3 features, ids 1 to 3 then rank at 4.
        sb.append(featureDomainMap.size+1).append(":")
        sb.append(rank)
        sb.append(" ")
        sb.append("#")
        sb.append(" ")
        sb.append(result.title.trim)
        val featureData = new DenseDataPoint(sb.toString())
        val score = ranker.eval(featureData);

        // The rank is zero-based in the feature but stored one-based, so the top candidate becomes
        // rank 1.
        scoredDocuments += new ScoredDocument(result.title, rank + 1, score)
      }
      // An instance with no remaining candidates yields an empty array, and a repeated query id
      // overwrites the earlier entry.
      resultMap += (query.queryId -> scoredDocuments.toArray)
    }
    resultMap
  }

  /**
   * Returns every candidate of the first mention in descending retrieval score, with no filtering.
   */
  def galagoRankCandidatesRanking(mention:SerialCoMention[TacELQuery,WikipediaEntity]) = {
    val mentionData = mention.queryMentions.head
    var candidates = mentionData.candidateEntities
    candidates = candidates.sortBy(-_.data.asInstanceOf[GalagoWikipediaEntity[_]].score)
    candidates
  }
}
