/*
 * Builds a factorie model that labels mention–entity pairs as true or false, which the printed
 * output calls NIL and non-NIL. A bias template scores the label alone, and a feature template
 * scores it against a vector built from the pair's mention, its answer and the remaining
 * candidates. BinaryClassifyStdModel joins both templates into one model. It trains that model
 * with SampleRank and AROW updates against a Hamming-loss objective and predicts with a greedy
 * maximizer. Subclasses supply the feature builder and the training and prediction steps.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.nil

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.entitylinking.loader.ExportableTemplateWeights

abstract class BinaryClassify {

  val ClassifyFeatureDimensionDomain: CategoricalDomain[String] = new CategoricalDomain[String] {
    override def filename = "ClassifyFeatureDimensionDomain"
  }
  val ClassifyFeatureVectorDomain: CategoricalVectorDomain[String] = new CategoricalVectorDomain[String] {
    // The vector domain reuses the dimension domain, so each new feature name added while building
    // vectors also becomes a column in the feature template's weights.
    override lazy val dimensionDomain = ClassifyFeatureDimensionDomain
  }

  trait ClassifyFeatureVector extends CategoricalVectorVar[String]

  //features of both mention and linked entity:
  def createFeatureVector(mention : DataMention, entity : DataEntity, cands : Seq[DataEntity]): ClassifyFeatureVector

  // Features
  def labelToFeatures(label: BinaryLabel): ClassifyFeatureVector = {
    // features of the pair's mention and answer, given the remaining candidates
    val pair = label.pair
    // The filter drops every candidate equal to the answer, duplicates included, so only
    // competitors stay as context.
    val otherCands = pair.query.candidateEntities.filter( _ != pair.answer).map(e => e.data)
    createFeatureVector(pair.query.data, pair.answer.data, otherCands)
  }

  // Model
  class ClassifyBiasModelTemplate extends TemplateWithDotStatistics1[BinaryLabel] with ExportableTemplateWeights {
    override def statisticsDomains = Seq(BooleanDomain)

    override protected def filename: String = "NilClassifyBiasModelTemplate"
  }

  class ClassifyFeatureModelTemplate extends TemplateWithDotStatistics2[BinaryLabel, ClassifyFeatureVector] with ExportableTemplateWeights {
    /**
     * Features are rebuilt on each unroll, so every scoring of a label creates a fresh vector from
     * the pair's current data.
     */
    def unroll1(label: BinaryLabel): Iterable[Factor] = Factor(label, labelToFeatures(label))

    /**
     * Feature vectors are made on demand from a label and never change on their own, so no factor
     * is reached from them.
     */
    def unroll2(token: ClassifyFeatureVector) = throw new Error("no unroll from features")

    /**
     * Weights are indexed by label value and feature category, which is how printWeights reads
     * them.
     */
    override def statisticsDomains = Seq(BooleanDomain, ClassifyFeatureDimensionDomain)

    override protected def filename: String = "NilClassifyFeatureModelTemplate"
  }

  class ClassifyObjective extends HammingLossTemplate[BinaryLabel]
  class ClassifyProposer(model:Model, objective:Model) extends VariableSettingsSampler[BinaryLabel](model, objective)
  class ClassifyMaximizer(model:Model, objective:Model) extends VariableSettingsGreedyMaximizer[BinaryLabel](model, objective) {
    // a single greedy pass, whatever iteration count is requested
    override def processAll(contexts:Iterable[BinaryLabel], numIterations:Int): Unit = super.processAll(contexts, 1)
  }
}

trait BinaryClassifyStdModel extends BinaryClassify
{
  private val biasTemplate = new ClassifyBiasModelTemplate()
  private val featureTemplate = new ClassifyFeatureModelTemplate()

  val model = new TemplateModel(
    biasTemplate
    , featureTemplate
  )
  val objective = new TemplateModel(new ClassifyObjective)
  val learner = new ClassifyProposer(model, objective) with SampleRank with AROWUpdates
  val predictor = new ClassifyMaximizer(model, null)
  // A near-zero temperature concentrates the maximizer's choice on the highest-scoring label
  // setting.
  predictor.temperature = 0.00001

  //------------------------
  // Helper
  def printWeights() = {
    // The true index is reported as NIL and the false index as non-NIL in every line printed
    // below.
    val trueFeatIndex = BooleanDomain.trueValue.intValue
    val falseFeatIndex = BooleanDomain.falseValue.intValue

    println("NilClassify: bias for NIL " + biasTemplate.weights(trueFeatIndex))
    println("NilClassify: bias for non-NIL " + biasTemplate.weights(falseFeatIndex))

    ClassifyFeatureDimensionDomain.values.foreach { featCat =>
      println("NilClassify: category: " + featCat.category + " for NIL = " + featureTemplate.weight(trueFeatIndex, featCat.intValue))
      println("NilClassify: category: " + featCat.category + " for non-NIL = " + featureTemplate.weight(falseFeatIndex, featCat.intValue))
    }
  }

  /**
   * Each template writes under its own filename, so both files land in the same directory.
   */
  def exportWeights(modelDir : String) : Unit = {
    biasTemplate.exportWeights(modelDir)
    featureTemplate.exportWeights(modelDir)
  }

  /**
   * Import must use the directory given to exportWeights, since each template looks up its own
   * filename there.
   */
  def importWeights(modelDir : String) : Unit = {
    biasTemplate.importWeights(modelDir)
    featureTemplate.importWeights(modelDir)
  }

  //------------------------
  // Training
  def trainClassify(allpairs : Seq[NilLabeledPair], numIters : Int)

  //------------------------
  // Testing
  def predictClassify(testPairs : Seq[NilLabeledPair], numIters : Int) : Seq[NilLabeledPair]
  def predictScoredClassify(testPairs : Seq[NilLabeledPair], numIters : Int) : Seq[(Boolean, Double)]
}
