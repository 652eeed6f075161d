/*
 * Classifies whether two mentions are linked by building feature vectors from the configured
 * mention-link features and training or applying a binary classifier over them. Training first
 * passes every pair through a generator that only registers feature names in the shared dimension
 * domain. It then optionally builds and memoizes each pair's vector and hands the pair labels to
 * the learner. Prediction randomizes the labels, optionally precomputes vectors and runs the
 * predictor. Feature names are prefix.category, plus a space and the value for categorical
 * features, and both generators build them the same way.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.mentionlink

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.{DataMention, ELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.features._
import cc.dornetix.user.dietz.tacco.features.mentionlink.MentionLinkFeatureConfig
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
 * Classifies whether two mentions are linked (a mention-mention-link), based on configurable mention-link features
 */
class MentionLinkClassify extends BinaryClassify2 {
  /**
   * Its callbacks only index feature names into the domain, so the domain can be filled before any
   * vector is built.
   */
  class MentionLinkClassifyFeatureDomainCacher(val domain: CategoricalVectorDomain[String]) extends FeatureGenerator {
    val featureSet: MentionLinkFeatureConfig = new MentionLinkFeatureConfig(ConfInfo.mentionLinkClassifyFeatures,
      addFeature,
      addValueFeature)

    def cacheDomainFor(mention: DataMention, mention2: DataMention): Unit = {
      featureSet.generateFeature(mention.asInstanceOf[ELQuery], mention2.asInstanceOf[ELQuery])
    }

    def addFeature(prefix: String, category: String, value: String): Unit = {
      domain.dimensionDomain.index(prefix + "." + category + " " + value)
    }

    def addValueFeature(prefix: String, category: String, value: Double): Unit = {
      // Numeric features index only prefix.category; the number itself goes into the vector, not
      // into the name.
      domain.dimensionDomain.index(prefix + "." + category)
    }
  }

  val domainCacher = new MentionLinkClassifyFeatureDomainCacher(ClassifyFeatureDimensionDomain)

  /**
   * The domain argument is not used; names always go into the dimension domain held by
   * domainCacher.
   */
  def fillDomain(domain: CategoricalDomain[String], pairs: Seq[MentionLinkPair]): Unit = {
    pairs.foreach(pair => domainCacher.cacheDomainFor(pair.m1.data, pair.m2.data))
  }

  class MyMentionLinkClassifyFeatureVector(val mention1: ELQuery with MentionWithContext,
                                           val mention2: ELQuery with MentionWithContext,
                                           val domain: CategoricalVectorDomain[String])
    extends FeatureVectorVariable[String] with FeatureGenerator {

    def addFeature(prefix: String, category: String, value: String): Unit = {
      this.update(prefix + "." + category + " " + value, 1.0)
    }

    def addValueFeature(prefix: String, category: String, value: Double): Unit = {
      this.update(prefix + "." + category, value)
    }

    /**
     * Ties the skipping of unknown feature names to whether the shared dimension domain is frozen.
     */
    override def skipNonCategories: Boolean = ClassifyFeatureDimensionDomain.frozen

    // add all features
    new MentionLinkFeatureConfig(ConfInfo.mentionLinkClassifyFeatures,
      addFeature,
      addValueFeature).generateFeature(mention1, mention2)
  }

  def createNewFeatureVector(key: (DataMention, DataMention)): ClassifyFeatureVector = key match {
    case (mention1, mention2) =>
      new MyMentionLinkClassifyFeatureVector(mention1.asInstanceOf[ELQuery with MentionWithContext],
        mention2.asInstanceOf[ELQuery with MentionWithContext], ClassifyFeatureVectorDomain) with ClassifyFeatureVector
  }

  /**
   * Vectors are cached per ordered mention pair, so (a, b) and (b, a) get separate entries.
   */
  val featureMemoMap = new MemoMap[(DataMention, DataMention), ClassifyFeatureVector](createNewFeatureVector)

  def createFeatureVector(mention1: DataMention, mention2: DataMention): ClassifyFeatureVector =
    featureMemoMap.getOrCreate(mention1, mention2)
}

class MentionLinkClassifyMain(val precomputeFeatures: Boolean = true) extends MentionLinkClassify
with BinaryClassify2StdModel {
  def precomputeFeatureVectors(queries: Seq[MentionLinkPair]) {
    // With parallel processing on, pairs run concurrently through the shared memo map.
    for (pair <- (if (ConfInfo.parallelProcessing) queries.par else queries)) {
      createFeatureVector(pair.m1.data, pair.m2.data)
    }
  }

  def trainClassify(allpairs: Seq[MentionLinkPair], numIters: Int): Unit = {
    //fill the domain
    fillDomain(ClassifyFeatureDimensionDomain, allpairs)

    // precompute features
    if (precomputeFeatures) {
      precomputeFeatureVectors(allpairs)
    }

    //train the model
    allpairs.foreach(q => q.label.setRandomly())
    val trainlabels = allpairs.map(pair => pair.label)
    learner.processAll(trainlabels, numIters)
  }

  def predictClassify(testPairs: Seq[MentionLinkPair], numIters: Int): Seq[MentionLinkPair] = {
    testPairs.foreach(q => q.label.setRandomly())

    // precompute features
    if (precomputeFeatures) {
      precomputeFeatureVectors(testPairs)
    }

    predictor.processAll(testPairs.map(pair => pair.label), numIters)
    testPairs
  }

  def predictScoredClassify(testPairs: Seq[MentionLinkPair], numIters: Int): Seq[(Boolean, Double)] = {
    val scores = for (q <- testPairs) yield {
      // Each label is set to true before scoring, so every score is the model's score for the
      // linked outcome; the predictor then overwrites the label.
      q.label.set(BooleanDomain.trueValue)(null);
      model.score(Seq(q.label))
    }
    predictor.processAll(testPairs.map(pair => pair.label), numIters)
    // Pairs each predicted boolean with the score taken while its label was forced true, keeping
    // input order.
    testPairs.map(p => p.label.categoryValue) zip scores
  }
}
