/*
 * Builds feature vectors for mention–entity pairs and uses them to train and apply a binary nil
 * classifier. The feature config is Redis-backed or computed directly, chosen by
 * ConfInfo.useCachedFeatures. It reports string features as "prefix.category value" and numeric
 * ones as "prefix.category". Vectors are memoized per (mention, entity, other candidates) key, so
 * each pair's features are generated once. Once ClassifyFeatureDimensionDomain is frozen, feature
 * names it has not seen are skipped. The Main subclass fills the domain, trains with learner,
 * predicts with predictor, and can dump test vectors into files split by target label.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil

import java.io.{File, FileWriter}

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention, ELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{MentionWithContext, NilLabeledPair}
import cc.dornetix.user.dietz.tacco.features.{FeatureGenerator, MemoMap, mention2kbentity}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

class ConfigurableNilClassify extends BinaryClassify {

  class ConfigurableClassifyFeatureDomainCacher(val domain: CategoricalVectorDomain[String]) extends FeatureGenerator {
    val featureSet =
      if (ConfInfo.useCachedFeatures)
        new mention2kbentity.Mention2EntityRedisFeatureConfig(ConfInfo.nilClassifyFeatures, addFeature, addValueFeature)
      else
        new mention2kbentity.Mention2EntityFeatureConfig(ConfInfo.nilClassifyFeatures, addFeature, addValueFeature)

    /**
     * Delegates to the outer memo map, so building the pair's vector is what registers its feature
     * names in the dimension domain.
     */
    def cacheDomainFor(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Unit = {
      featureMemoMap.getOrCreate(mention, entity, otherCands)
    }

    def addFeature(prefix: String, category: String, value: String) {
      // A string feature's name includes its value, e.g. prefix "p", category "c", value "v" gives
      // "p.c v", so each distinct value is its own dimension.
      domain.dimensionDomain.index(prefix + "." + category + " " + value)
    }

    def addValueFeature(prefix: String, category: String, value: Double) {
      // A numeric feature is named without its value, so only "p.c" is indexed here and the value
      // matters only in the vector itself.
      domain.dimensionDomain.index(prefix + "." + category)
    }

  }

  val domainCacher = new ConfigurableClassifyFeatureDomainCacher(ClassifyFeatureDimensionDomain)

  def fillDomain(domain: CategoricalDomain[String], pairs: Seq[NilLabeledPair]) = {
    pairs.foreach(pair => {
      val query = pair.query
      val answer = pair.answer
      // The answer is removed from its query's candidates, so the key is (mention, answer,
      // remaining candidates).
      domainCacher.cacheDomainFor(query.data, answer.data, query.candidateEntities.filter(_ != answer).map(_.data))
    })
  }

  class MyClassifyFeatureVector(val mention: ELQuery with MentionWithContext, val entity: WikipediaEntity, val otherCands: Seq[WikipediaEntity], val domain: CategoricalVectorDomain[String])
    extends FeatureVectorVariable[String] with FeatureGenerator {
    // unknown features are skipped once the dimension domain is frozen
    override def skipNonCategories = ClassifyFeatureDimensionDomain.frozen

    // Features are generated in the constructor body, so the vector is already filled when
    // construction returns.
    if (ConfInfo.useCachedFeatures)
      new mention2kbentity.Mention2EntityRedisFeatureConfig(ConfInfo.nilClassifyFeatures, addFeature, addValueFeature)
        .generateFeature(mention, entity, otherCands)
    else
      new mention2kbentity.Mention2EntityFeatureConfig(ConfInfo.nilClassifyFeatures, addFeature, addValueFeature)
        .generateFeature(mention, entity, otherCands)

    def addFeature(prefix: String, category: String, value: String) {
      // String features act as indicators with weight 1.0, while numeric features keep their own
      // value.
      this.update(prefix + "." + category + " " + value, 1.0)
    }

    def addValueFeature(prefix: String, category: String, value: Double) {
      this.update(prefix + "." + category, value)
    }

    /**
     * Renders each active dimension as name=value, e.g. "MyVec(p.c v=1.0, p.d=0.5)"; the debug
     * files are written from this.
     */
    override def toString(): String = {
      vector.activeDomain.map(featureIndex => {
        val featureName = domain.dimensionDomain.getCategory(featureIndex).toString
        val featureValue = vector(featureIndex)
        featureName + "=" + featureValue
      }).mkString(printName + "(", ", ", ")")
    }

  }

  def createNewFeatureVector(key: (DataMention, DataEntity, Seq[DataEntity])): ClassifyFeatureVector = {
    val (mention, entity, cands) = key
    // The casts require a WikipediaEntity for every candidate and an ELQuery with
    // MentionWithContext for the mention, otherwise a ClassCastException is thrown.
    val otherCands = cands.filter(_ != entity).map(_.asInstanceOf[WikipediaEntity])
    new MyClassifyFeatureVector(mention.asInstanceOf[ELQuery with MentionWithContext], entity.asInstanceOf[WikipediaEntity], otherCands, ClassifyFeatureVectorDomain) with ClassifyFeatureVector
  }

  /**
   * Equal keys return the same vector, so the domain filling and later scoring share one generated
   * vector per pair.
   */
  val featureMemoMap: MemoMap[(DataMention, DataEntity, Seq[DataEntity]), ClassifyFeatureVector] = new MemoMap(createNewFeatureVector)

  def createFeatureVector(mention: DataMention, entity: DataEntity, cands: Seq[DataEntity]): ClassifyFeatureVector = {
    featureMemoMap.getOrCreate(mention, entity, cands)
  }
}

class ConfigurableNilClassifyMain(val precomputeFeatures: Boolean = true) extends ConfigurableNilClassify with BinaryClassifyStdModel {

  def precomputeFeatureVectors(queries: Seq[NilLabeledPair], stage: String): Unit = {
    // For stage "test" the files are detailedEvalOutput + "nil-test-yes" and "nil-test-no", and
    // any existing file is deleted first.
    val yesFile = ConfInfo.detailedEvalOutput + "nil-" + stage + "-yes"
    val noFile = ConfInfo.detailedEvalOutput + "nil-" + stage + "-no"

    def getWriter(filename: String): FileWriter = {
      val f = new File(filename)
      if (f.exists()) f.delete()
      new FileWriter(f)
    }

    val yesWriter = getWriter(yesFile)
    // If opening the second file fails, the first writer is closed before the error is rethrown.
    val noWriter = try getWriter(noFile) catch { case e: Throwable => yesWriter.close(); throw e }

    def debugOut(pair: NilLabeledPair, vector: ClassifyFeatureVector) {
      val label = pair.label.target.categoryValue
      val writer = if (label) yesWriter else noWriter
      writer.write(vector.toString + "\n\n")
    }

    try {
      (if (ConfInfo.parallelProcessing) queries.par else queries).foreach(pair => {
        val query = pair.query
        val entity = pair.answer
        val otherCands = query.candidateEntities.filter(_ != entity)
        val fv = createFeatureVector(query.data, entity.data, otherCands.map(e => e.data))
        debugOut(pair, fv)
        fv
      })
    } finally {
      // Closed after every pair has been written, or when a pair's features fail.
      yesWriter.close()
      noWriter.close()
    }
  }

  def trainClassify(allpairs: Seq[NilLabeledPair], numIters: Int): Unit = {

    // The domain is filled before training so every training pair's features already have indices.
    fillDomain(ClassifyFeatureDimensionDomain, allpairs)

    // Labels start random and the learner then processes them for numIters iterations.
    allpairs.foreach(q => q.label.setRandomly())
    val trainlabels = allpairs.map(_.label)
    learner.processAll(trainlabels, numIters)
    println("NilClassify: learner.predictedScore = " + learner.predictedScore)
    println("NilClassify: learner.targetScore = " + learner.targetScore)
    println("NilClassify: objective.aveScore(trainlabels) = " + objective.aveScore(trainlabels))
  }

  def predictClassify(testPairs: Seq[NilLabeledPair], numIters: Int): Seq[NilLabeledPair] = {
    testPairs.foreach(q => q.label.setRandomly())

    if (precomputeFeatures) {
      precomputeFeatureVectors(testPairs, "test")
    }

    predictor.processAll(testPairs.map(_.label), numIters)
    testPairs
  }

  def predictScoredClassify(testPairs: Seq[NilLabeledPair], numIters: Int): Seq[(Boolean, Double)] = {
    val scores = testPairs.map(q => {
      // Each score is taken with the label forced to true, before the predictor overwrites the
      // label. The result pairs each predicted value with that score.
      q.label.set(BooleanDomain.trueValue)(null)
      model.score(Seq(q.label))
    })
    predictor.processAll(testPairs.map(_.label), numIters)
    testPairs.map(_.label.categoryValue).zip(scores)
  }

}
