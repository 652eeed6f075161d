/*
 * Scores each query's candidate entities with a RankLib model loaded from a file and reorders them
 * by score. Each candidate becomes a text line of label, qid, known feature ids and its original
 * position, which is parsed into a DenseDataPoint and evaluated. Scores are then sorted and
 * re-ranked per query and stored under the first mention's string.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.data.GalagoWikipediaEntity
import cc.dornetix.user.dietz.tacco.entitylinking.prep.SerialCoMention
import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import ciir.umass.edu.learning.{DenseDataPoint, RankerFactory}
import org.lemurproject.galago.core.retrieval.ScoredDocument

import scala.collection.mutable

object RankLibReranker {
  def rerank(instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]], useTacOnly: Boolean, modelFile: String) = {
    val ranker = new RankerFactory().loadRankerFromFile(modelFile)
    // Merges all instances' features into one map keyed by (query, entity); on duplicate keys the
    // later value wins.
    val m2eFeatures = instances.flatMap(mention => mention.m2eFeatures).toMap

    // Ids are those of the converter's training file the model was trained on.
    val featureDomainMap = SimpleXmlToSvmFeatureConverter.trainingFeatureIds

    println("Domain size: " + featureDomainMap.size)
    for (t <- featureDomainMap) {
      println(t._1 + "\t" + t._2)
    }

    val resultMap = new mutable.HashMap[String, Array[ScoredDocument]]

    for (q <- instances) {
      var scoredDocuments = new mutable.ListBuffer[ScoredDocument]

      // Only the first query mention is used; an empty mention list throws here.
      val mentionData = q.queryMentions.head
      val query = mentionData.data.asInstanceOf[TacELQuery]
      var candidates = mentionData.candidateEntities

      if (useTacOnly) {
        // Positions are assigned after filtering, so they count only candidates with at least one
        // TAC id.
        candidates = candidates.filter(entity => entity.data.asInstanceOf[GalagoWikipediaEntity[TacELQuery]].tacIds.length > 0)
      }
      val candsWithRank = candidates.zipWithIndex
      for ((entity, rank) <- candsWithRank) {
        var sb = new StringBuilder

        val result = entity.data.asInstanceOf[GalagoWikipediaEntity[TacELQuery]]
        // label
        val target = if (SimpleRankUtil.isTrueCandidate(query, result)) 1 else 0
        sb.append(target)
        sb.append(" ")

        // id
        sb.append("qid:")
        sb.append(query.queryId)
        sb.append(" ")

        // value
        val docFeatures = m2eFeatures.get((query, result)).get
        // Features outside the training domain are dropped, so the ids match those the model
        // expects.
        for (t <- docFeatures; if featureDomainMap.contains(t._1)) {
          val feature = t._1
          var domain = featureDomainMap(feature)

          sb.append(domain)
          sb.append(":")
          sb.append(t._2)
          sb.append(" ")
        }
        // the original candidate position is an extra feature after all known ones
        sb.append((featureDomainMap.size + 1) + ":")
        sb.append(rank)
        sb.append(" ")
        sb.append("#")
        sb.append(" ")
        sb.append(result.title.trim)
        println(sb)

        val featureData = new DenseDataPoint(sb.toString())
        val score = ranker.eval(featureData)
        println(score)

        // Stores a 1-based original position, later used as the tie-breaker.
        scoredDocuments += new ScoredDocument(entity.string, rank + 1, score);
      }

      // now sort and update ranks
      val sorted = scoredDocuments.sortBy(d => (-d.score, d.rank))
      val sortwidx = sorted.zipWithIndex
      for ((d, i) <- sortwidx) {
        d.rank = i + 1
      }

      // store the reranked documents under the query mention
      resultMap += q.queryMentions.head.string -> sorted.toArray
    }

    println()
    println()

    resultMap
  }
}
