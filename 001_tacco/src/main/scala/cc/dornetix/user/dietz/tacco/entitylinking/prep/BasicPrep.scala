package cc.dornetix.user.dietz.tacco.entitylinking.prep

import cc.dornetix.user.dietz.tacco.data.{ WikipediaEntity, TacELQuery2, DataMention, DataEntity }
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.Mention2EntityFeatureHasher
import cc.dornetix.user.dietz.tacco.features.kbentity2kbentity.Entity2EntityFeatureHasher
import cc.dornetix.user.dietz.tacco.entitylinking.BasicTacPipelineHookup
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{ QueryMention, CandEntity, CoMentions }
import cc.dornetix.user.dietz.tacco.entitylinking.jink.ConfigurableFeatureNeighborbasedRankingMain
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable.ListBuffer

/**
 * This class generates features for pairs of entities and for individual mentions paired with an entity
 */
class BasicPrep extends ConfigurableFeatureNeighborbasedRankingMain with BasicTacPipelineHookup {

  val comentionSerializer = new CoMentionSerializer[RawQuery, RawEntity] {}
  val m2eFeatureConfig = ConfInfo.rankingFeatures
  val e2eFeatureConfig = ConfInfo.neighborLinkFeatures

  /**
   * mentions features - Generates features for a mention and an entity
   * @param mention Mention
   * @param entity Entity
   * @param otherCands the remaining candidate entities of the mention
   * @return Map of features with String keys and numeric values
   */
  def generateM2EFeature(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Map[String, Double] = {
    Mention2EntityFeatureHasher.featuresAsMap(m2eFeatureConfig, mention, entity, otherCands)
  }

  /**
   * entity features - Generates features for a pair of entities
   * @param entity1 Entity1
   * @param entity2 Entity2
   * @return Map of features with String keys and numeric values
   */
  def generateE2EFeature(entity1: DataEntity, entity2: DataEntity): Map[String, Double] = {
    Entity2EntityFeatureHasher.featuresAsMap(e2eFeatureConfig, entity1, entity2)
  }

  /**
   * Precondition: i must lie in [0, candidate count); otherwise tail is empty and tail.head
   * throws. Example: candidates [a, b, c] with i = 1 give (b, [a, c]).
   */
  def takeOneCandOut(q: QueryMention, i: Int): (CandEntity, Seq[CandEntity]) = {
    val (front, tail) = q.candidateEntities.splitAt(i)
    (tail.head, front ++ tail.tail)
  }

  def getM2EFeatures(allqueries: Seq[QueryMention]): Seq[((RawQuery, RawEntity), Map[String, Double])] = {
    val m2eFeatureList = allqueries.flatMap { q =>
      for (i <- 0 until q.candidateEntities.length) yield {
        // feature generation
        val (a, rest) = takeOneCandOut(q, i)
        // Each candidate is scored against the mention's other candidates, never against itself.
        val features = generateM2EFeature(q.data, a.data, rest.map(_.data))
        ((q.data.asInstanceOf[RawQuery], a.data.asInstanceOf[RawEntity]), features)
      }
    }
    // The null filter applies only to the printed output; the full list is returned.
    m2eFeatureList
      .filter(t => if (t == null || t._1 == null) false else true)
      .foreach { case ((q, e), features) => println("Q: " + q + "  A:" + e + "  features=\n" + features) }
    m2eFeatureList
  }

  def getE2EFeatures(com: CoMentions): ListBuffer[((RawEntity, RawEntity), Map[String, Double])] = {
    val e2eFeatureList = new ListBuffer[((RawEntity, RawEntity), Map[String, Double])]()
    // Pairs are ordered, so each pair of distinct mentions is visited in both directions. Two
    // mentions with 2 and 3 candidates give 2*3*2 = 12 tuples.
    for (q1 <- com; q2 <- com if (q1 != q2)) {
      // The casts below throw ClassCastException if a candidate's data is not a WikipediaEntity.
      for (e1 <- q1.candidateEntities; e2 <- q2.candidateEntities) {
        // feature generation
        val features: Map[String, Double] = generateE2EFeature(e1.data, e2.data)
        val tuple: ((RawEntity, RawEntity), Map[String, Double]) =
          ((e1.data.asInstanceOf[RawEntity], e2.data.asInstanceOf[RawEntity]), features)
        e2eFeatureList += tuple
      }
    }
    // The null filter only guards the printout; the returned buffer is unfiltered.
    e2eFeatureList
      .filter(t => if (t == null || t._1 == null) false else true)
      .foreach { case ((e1, e2), features) => println("E1: " + e1 + "  E2:" + e2 + "  features=\n" + features) }
    e2eFeatureList
  }

  override type RawQuery = TacELQuery2
  override type RawEntity = WikipediaEntity
}
