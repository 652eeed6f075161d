/*
 * Ranks candidate entities for entity-linking query mentions using mention-to-entity feature maps
 * carried by the training instances. Feature vectors are built per (mention, entity) pair from
 * those maps and cached, and createFeatureVector is the entry point the inherited ranking model
 * calls. trainRank registers every known feature name in the ranking domain, sets each answer to
 * its target and runs the learner. predictTopRank and predictFullRank then use the learned model.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.factorie._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, QueryMention}
import cc.dornetix.user.dietz.tacco.entitylinking.prep.SerialCoMention
import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention, WikipediaEntity, TacELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.EntityRankStdModelStripped
import cc.dornetix.user.dietz.tacco.features.MemoMap

class SimpleFactorieMentionToEntityReRanker(val trainingInstances:Seq[SerialCoMention[TacELQuery, WikipediaEntity]])
  extends EntityRankStdModelStripped {

  val m2eMemomap = new MemoMap[(DataMention,DataEntity), RankFeatureVector](constructM2eFeatureVector)
  /**
   * toMap keeps the last map seen when two instances share a (query, entity) key.
   */
  val m2eFeatures = trainingInstances.flatMap(_.m2eFeatures).toMap
  /**
   * Union of feature names over all pairs; trainRank indexes these before learning.
   */
  val m2eDomainSet = m2eFeatures.values.flatMap(_.keys).toSet

  def trainRank(allqueries:Seq[QueryMention], numIters:Int) {
    m2eDomainSet.foreach(key => RankingFeatureDimensionDomain.index(key))
    allqueries.foreach(q => assert(!q.candidateEntities.isEmpty, "Empty set of candidates for query " + q))
    // A null DiffList means this change is not recorded for undo.
    allqueries.foreach(q => q.answerRef.setToTarget()(null))
    val singleRefs = allqueries.map(_.answerRef)
    println("Number of training queries " + allqueries.length)
    learner.processAll(singleRefs, numIters)
    println("Ranking: learner.predictedScore = " + learner.predictedScore)
    println("Ranking: learner.targetScore = " + learner.targetScore)
    println("Ranking: objective.aveScore(trainlabels) = " + objective.aveScore(singleRefs))
  }

  def constructM2eFeatureVector(me:(DataMention,DataEntity)):RankFeatureVector = {
    val (mention, entity) = me
    val q = mention.asInstanceOf[TacELQuery]
    var e:WikipediaEntity = null
    // If the cast fails, e stays null and the lookup below fails with the Error.
    try { e = entity.asInstanceOf[WikipediaEntity] } catch { case ex:Exception => println(ex) }
    // A missing pair throws an Error listing every known key.
    val feat = m2eFeatures.get((q,e)).getOrElse(throw new Error("can't find (q="+q+", e="+e+") in m2eMap ("+m2eFeatures.keys.map(k => k._1+"-"+k._2).mkString("\n")+") "))
    val vec = new FeatureVectorVariable[String] with RankFeatureVector {
      def domain = RankingFeatureDimensionDomain
      // Once the dimension domain is frozen, unseen feature names are skipped instead of added.
      def skipNonCategories = domain.dimensionDomain.frozen
    }
    for ((key, value) <- feat) vec.update(key, value)
    vec
  }

  override def createFeatureVector(mention:DataMention, entity:DataEntity, cands:Seq[DataEntity]):RankFeatureVector = {
    m2eMemomap.getOrCreate((mention, entity))
  }

  def predictTopRank(testQueries:Seq[QueryMention], numIters:Int):Seq[QueryMention] = {
    testQueries.foreach(q => q.answerRef.setRandomly()(null)) // Randomly initialize before prediction
    predictor.processAll(testQueries.map(_.answerRef), numIters)
    testQueries
  }

  def predictFullRank(query:QueryMention):Seq[(CandEntity, Double)] = {
    val candWithScore = query.candidateEntities.map(cand => {
      val dl = new DiffList
      // The answer is moved to each candidate only inside dl, and scoreAndUndo scores that change
      // and restores the answer.
      query.answerRef.setDst(cand)(dl)
      val score = dl.scoreAndUndo(model)
      (cand, score)
    })
    // Highest score first; sortBy is stable, so ties keep candidate order.
    candWithScore.sortBy(t => -t._2)
  }

}
