/*
 * Scores pairs of mentions with a binary label, using factorie templates. Subclasses supply
 * `createFeatureVector`, which turns the two mentions' data into string features. The feature
 * template unrolls each label into one factor with its pair's features, and a separate template
 * adds a per-label bias. The standard model puts both templates together and trains them with
 * SampleRank and AROW against a Hamming-loss objective. It predicts with a greedy maximizer.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.mentionlink

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.DataMention
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{ BinaryMentionLinkLabel, MentionLinkPair }

abstract class BinaryClassify2 {

  // Feature domains
  val ClassifyFeatureDimensionDomain = new CategoricalDomain[String]
  /**
   * The vector's dimensions are the shared string domain, so every feature string maps to the same
   * index in every vector.
   */
  val ClassifyFeatureVectorDomain: CategoricalVectorDomain[String] = new CategoricalVectorDomain[String] {
    lazy val dimensionDomain = ClassifyFeatureDimensionDomain
  }

  trait ClassifyFeatureVector extends CategoricalVectorVar[String]

  // Feature extractor generates features from DataMentions
  def createFeatureVector(mention1: DataMention, mention2: DataMention): ClassifyFeatureVector

  // Feature vector for the mention pair of a label
  def labelToFeatures(label: BinaryMentionLinkLabel): ClassifyFeatureVector = {
    // The features depend only on the two mentions' data, never on the label's current value, so
    // changing the label leaves them as they are.
    val pair = label.pair
    createFeatureVector(pair.m1.data, pair.m2.data)
  }

  // Bias template
  class ClassifyBiasModelTemplate extends TemplateWithDotStatistics1[BinaryMentionLinkLabel]

  // Template over a label and its features
  class ClassifyFeatureModelTemplate extends TemplateWithDotStatistics2[BinaryMentionLinkLabel, ClassifyFeatureVector] {
    /**
     * Each label yields exactly one factor, which pairs it with the features of its own mention
     * pair.
     */
    def unroll1(label: BinaryMentionLinkLabel): Iterable[Factor] = Factor(label, labelToFeatures(label))
    /**
     * Factors are found only from labels, so asking for them from a feature vector throws.
     */
    def unroll2(token: ClassifyFeatureVector) = throw new Error("no unroll from features")
  }

  // Objective function for training
  class ClassifyObjective extends HammingLossTemplate[BinaryMentionLinkLabel]

  // Prediction and Learning
  class ClassifyProposer(model: Model, objective: Model) extends VariableSettingsSampler[BinaryMentionLinkLabel](model, objective)

  // Specialized greedy search
  class ClassifyMaximizer(model: Model, objective: Model) extends VariableSettingsGreedyMaximizer[BinaryMentionLinkLabel](model, objective) {
    /**
     * The requested `numIterations` is ignored.
     */
    override def processAll(contexts: Iterable[BinaryMentionLinkLabel], numIterations: Int): Unit = {
      super.processAll(contexts, 1) // always a single pass, whatever number of iterations is requested
    }
  }

}

trait BinaryClassify2StdModel extends BinaryClassify2 {

  // Templates as instances
  private val biasTemplate = new ClassifyBiasModelTemplate
  private val featureTemplate = new ClassifyFeatureModelTemplate

  // Model and Learning Setup
  val model = new TemplateModel(biasTemplate, featureTemplate)

  val objective = new TemplateModel(new ClassifyObjective)
  /**
   * The objective model, not the trained model, tells SampleRank which setting is better, and AROW
   * adjusts the weights of `model`.
   */
  val learner = new ClassifyProposer(model, objective) with SampleRank with AROWUpdates
  val predictor = new ClassifyMaximizer(model, null)
  predictor.temperature = 0.00001

  // Print weights
  def printWeights(): Unit = {
    // Weight rows are indexed by the label's Boolean value, and columns by the feature's index in
    // the dimension domain.
    val trueFeatIndex = BooleanDomain.trueValue.intValue
    val falseFeatIndex = BooleanDomain.falseValue.intValue

    println("MentionLinkPair: bias for NIL " + biasTemplate.weights(trueFeatIndex))
    println("MentionLinkPair: bias for non-NIL " + biasTemplate.weights(falseFeatIndex))
    // This lists only the feature strings registered so far, which are those created while
    // building feature vectors.
    for (value <- ClassifyFeatureDimensionDomain.values) {
      println("MentionLinkPair: category: " + value.category + " for NIL = " +
        featureTemplate.weight(trueFeatIndex, value.intValue))
      println("MentionLinkPair: category: " + value.category + " for non-NIL = " +
        featureTemplate.weight(falseFeatIndex, value.intValue))
    }
  }

  /**
   * These are left to implementations, which use `learner` for training and `predictor` for
   * prediction.
   */
  def trainClassify(allpairs: Seq[MentionLinkPair], numIters: Int): Unit
  def predictClassify(testPairs: Seq[MentionLinkPair], numIters: Int): Seq[MentionLinkPair]
  def predictScoredClassify(testPairs: Seq[MentionLinkPair], numIters: Int): Seq[(Boolean, Double)]

}
