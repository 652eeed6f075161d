/*
 * Builds configurable mention-to-entity ranking features and trains and applies a ranking model
 * over them. A domain cacher first indexes every feature name by running the configured feature
 * generator with callbacks that only register names. Feature vectors then run the same generator
 * with callbacks that set values, and a memo map caches them per (mention, entity, candidates)
 * key. The runnable subclass fills the domain, sets labels, optionally precomputes vectors, and
 * then runs the learner or predictor.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs
import cc.dornetix.user.dietz.tacco.features._
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.{Mention2EntityFeatureConfig, Mention2EntityRedisFeatureConfig}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

class ConfigurableFeatureRanking extends EntityRanker {
  /**
   * Shared by all calls to fillMention2EntityDomain, so each filled pair adds its feature names to
   * the same dimension domain.
   */
  val rankDomainCacher = new MyRankingFeatureDomainCacher(RankingFeatureDimensionDomain)

  class MyRankingFeatureDomainCacher(val domain: CategoricalVectorDomain[String]) {
    /**
     * The choice between the Redis-backed and the direct feature config is made once, when the
     * cacher is built, from ConfInfo.useCachedFeatures.
     */
    val featureSet = if (ConfInfo.useCachedFeatures) {
      new Mention2EntityRedisFeatureConfig(ConfInfo.rankingFeatures, addFeature, addValueFeature)
    } else {
      new Mention2EntityFeatureConfig(ConfInfo.rankingFeatures, addFeature, addValueFeature)
    }

    // fill the domain
    def cacheDomainFor(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Unit = {
      // The generator's result is not kept; only the addFeature and addValueFeature callbacks
      // matter here.
      featureSet.generateFeature(mention.asInstanceOf[ELQuery], entity.asInstanceOf[WikipediaEntity], otherCands.map(_.asInstanceOf[WikipediaEntity]))
    }

    // registers the feature name in the dimension domain
    def addFeature(prefix: String, category: String, value: String) {
      // Categorical features get one dimension per distinct value, e.g. prefix "a", category "b",
      // value "c" gives the key "a.b c".
      domain.dimensionDomain.index(prefix + "." + category + " " + value)
    }

    // registers the value feature's name in the dimension domain; the value itself is not used
    def addValueFeature(prefix: String, category: String, value: Double) = {
      domain.dimensionDomain.index(prefix + "." + category)
    }
  }

  class ConfigRankingFeatureVector(val mention: ELQuery with MentionEntityPairs.MentionWithContext, val entity: WikipediaEntity, val otherCands: Seq[WikipediaEntity], val domain: CategoricalVectorDomain[String]) extends FeatureVectorVariable[String] with FeatureGenerator {
    println("ConfigRankingFeatureVector: " + mention + " / " + entity)
    // Runs during construction, so the vector is already filled when the constructor returns; the
    // config is rebuilt for each vector.
    createFeatureConfig.generateFeature(mention, entity, otherCands)

    def createFeatureConfig = {
      if (ConfInfo.useCachedFeatures) {
        new Mention2EntityRedisFeatureConfig(ConfInfo.rankingFeatures, addFeature, addValueFeature)
      } else {
        new Mention2EntityFeatureConfig(ConfInfo.rankingFeatures, addFeature, addValueFeature)
      }
    }

    def addFeature(prefix: String, category: String, value: String) {
      // Uses the same "prefix.category value" key as the cacher's addFeature, with weight 1.0, so
      // it lands on the dimension the cacher indexed.
      this.update(prefix + "." + category + " " + value, 1.0)
    }

    def addValueFeature(prefix: String, category: String, value: Double) {
      // A numeric feature shares one dimension per prefix and category and stores the value
      // itself.
      this.update(prefix + "." + category, value)
    }

    /**
     * Once the dimension domain is frozen, feature names it does not already hold are skipped
     * instead of being added.
     */
    override def skipNonCategories = domain.dimensionDomain.frozen

    override def toString(): String = "FeatureRanking vector: " + vector.activeDomain.map(i => domain.dimensionDomain.getCategory(i).toString + " -> " + value(i)).mkString("(", "\n\t", ")")
  }

  class ConfigRankingFeatureVectorImpl(mention: ELQuery with MentionEntityPairs.MentionWithContext, entity: WikipediaEntity, otherCands: Seq[WikipediaEntity], domain: CategoricalVectorDomain[String]) extends ConfigRankingFeatureVector(mention, entity, otherCands, domain) with RankFeatureVector

  def createNewFeatureVector(key: (DataMention, DataEntity, Seq[DataEntity])): RankFeatureVector = {
    val (mention: DataMention, entity: DataEntity, cands: Seq[DataEntity]) = key
    // Drops the scored entity from its own competitor list by equality before the generator sees
    // it.
    val otherCands = cands.filter(_ != entity).map(_.asInstanceOf[WikipediaEntity])
    new ConfigRankingFeatureVectorImpl(mention.asInstanceOf[ELQuery with MentionEntityPairs.MentionWithContext], entity.asInstanceOf[WikipediaEntity], otherCands, RankingFeatureVectorDomain)
  }

  /**
   * Repeated requests for an equal key return the cached vector without regenerating features.
   */
  val featureMemoMap = new MemoMap[(DataMention, DataEntity, Seq[DataEntity]), RankFeatureVector](createNewFeatureVector)

  def fillMention2EntityDomain(domain: CategoricalDomain[String], qaPairs: Iterable[(MentionEntityPairs.QueryMention, MentionEntityPairs.CandEntity)]): Unit = {
    for ((mention, entity) <- qaPairs) {
      rankDomainCacher.cacheDomainFor(mention.data, entity.data, mention.candidateEntities.filter(_ != entity).map(_.data))
    }
    println("Filled " + domain.filename + " with " + domain.categoryValues.mkString(","))
  }

  def createFeatureVector(mention: DataMention, entity: DataEntity, cands: Seq[DataEntity]) = {
    try {
      featureMemoMap.getOrCreate(mention, entity, cands)
    } catch {
      case e: InvalidFeatureValueException => {
        System.err.println("InvalidFeatureValueException for mention=" + mention + " entity=" + entity + " cands=" + cands)
        // Logs the offending key and rethrows, so the caller still gets the exception.
        throw e
      }
    }
  }
}

class ConfigurableFeatureRankingMain(val precomputeFeatures: Boolean = true) extends ConfigurableFeatureRanking with EntityRankStdModel {
  def precomputeFeatureVectors(queries: Seq[MentionEntityPairs.QueryMention]) {
    (if (ConfInfo.parallelProcessing) queries.par else queries) foreach (q => {
      val cands = q.candidateEntities.toIndexedSeq
      val len = cands.length
      var i = 0
      cands foreach (entity => {
        val otherCands = cands.take(i-1) ++ cands.takeRight(len-i+1)
        i += 1
        createFeatureVector(q.data, entity.data, otherCands.map(_.data))
      })
    })
  }

  def trainRank(allqueries: Seq[MentionEntityPairs.QueryMention], numIters: Int) = {
    // re-index the domain
    val qePairs = allqueries.flatMap(q => q.candidateEntities.map(e => (q, e)))
    // Runs before any vector is built, so the feature names are indexed before vectors refer to
    // them.
    fillMention2EntityDomain(RankingFeatureDimensionDomain, qePairs)

    // set to target/truth
    allqueries.foreach(q => q.answerRef.setToTarget()(null))

    // precompute features
    if(precomputeFeatures)
      precomputeFeatureVectors(allqueries)

    val trainLabels = allqueries.map(q => q.answerRef)
    // Labels were set to their targets above, and the learner runs numIters passes over them.
    learner.processAll(trainLabels, numIters)
    println("Ranking: learner.predictedScore = " + learner.predictedScore)
    println("Ranking: learner.targetScore = " + learner.targetScore)
    println("Ranking: objective.aveScore(trainlabels) = " + objective.aveScore(trainLabels))
  }

  def predictTopRank(testQueries: Seq[MentionEntityPairs.QueryMention], numIters: Int) = {
    // set to random value
    testQueries.foreach(q => q.answerRef.setRandomly()(null))

    // precompute features
    if(precomputeFeatures)
      precomputeFeatureVectors(testQueries)

    // do inference
    predictor.processAll(testQueries.map(q => q.answerRef), numIters)

    testQueries
  }

  def predictFullRank(query: MentionEntityPairs.QueryMention) = {
    val candWithScore = query.candidateEntities.map(c => {
      val dl = new DiffList
      query.answerRef.setDst(c)(dl)
      // Scores the tentative change against the model and then undoes it, leaving answerRef as it
      // was.
      val score = dl.scoreAndUndo(model)
      (c, score)
    })
    // Sorts by descending score, e.g. scores 0.2 and 1.5 put the 1.5 candidate first.
    candWithScore.sortBy(-_._2)
  }
}
