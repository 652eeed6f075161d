/*
 * Scores entity-linking choices jointly: a pair template rewards compatible entities chosen for
 * co-mentions of the same query, alongside a per-mention ranking template. The abstract class
 * supplies the pair feature domain, the pair template and an objective that compares two links
 * with their targets. It also supplies co-mention enumeration, pair grouping for joint sampling
 * and a three-stage tempered sampling schedule. The traits combine the rank and pair templates
 * into one TemplateModel and build single-ref and multi-ref samplers. They differ in objective,
 * training support and which weights are imported or exported; the concrete training and
 * prediction are left abstract.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.DataEntity
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.ConfigurableFeatureRanking
import cc.dornetix.user.dietz.tacco.entitylinking.loader.ExportableTemplateWeights
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator

abstract class NeighborhoodLinkingModel extends ConfigurableFeatureRanking {

  class LinkingFeatureVectorDomainClass extends CategoricalVectorDomain[String] {
    override def filename = "LinkingFeatureVectorDomainClass"
  }

  /**
   * The pair template declares this as its statistics domain, so its weights are indexed by this
   * domain's dimensions; useDefaultWeights and printWeights walk the same dimension domain.
   */
  val NeighborLinkingFeatureVectorDomain = new LinkingFeatureVectorDomainClass {}
  val NeighborLinkingFeatureDimensionDomain = NeighborLinkingFeatureVectorDomain.dimensionDomain

  class LinkFeatureVector(val domain: CategoricalVectorDomain[String]) extends FeatureVectorVariable[String] with FeatureGenerator {
    /**
     * Binary feature whose name includes the value, e.g. addFeature("nb", "type", "PER") sets "nb
     * . type PER" to 1.0.
     */
    def addFeature(prefix: String, category: String, value: String) {
      update(prefix + " . " + category + " " + value, 1.0)
    }

    /**
     * Real-valued feature whose name omits the value, e.g. addValueFeature("nb", "sim", 0.3) sets
     * "nb . sim" to 0.3.
     */
    def addValueFeature(prefix: String, category: String, value: Double) {
      update(prefix + " . " + category, value)
    }

    /**
     * True once the dimension domain is frozen; in factorie this makes update ignore feature names
     * the domain lacks instead of growing it.
     */
    override def skipNonCategories = domain.dimensionDomain.frozen
  }

  def createEntityPairFeatureVector(entity1: DataEntity, entity2: DataEntity): LinkFeatureVector

  def createNewFeatureVector(entities: (DataEntity, DataEntity)) = {
    createEntityPairFeatureVector(entities._1, entities._2)
  }

  /**
   * Both ends are candidate entities; the data of the first becomes entity1 and the data of the
   * second becomes entity2 of the abstract builder.
   */
  def createEntityPairFeatureVector(bothEnds: (CandEntity, CandEntity)): LinkFeatureVector = {
    val dataMention = bothEnds._1.data
    val dataEntity = bothEnds._2.data
    createEntityPairFeatureVector(dataMention, dataEntity)
  }

  class NeighborLinkModelTemplate
    extends Template2[PairRef, PairRef]
      with DotStatistics1[CategoricalVectorValue[String]]
      with ExportableTemplateWeights {
    override def statisticsDomains = Seq(NeighborLinkingFeatureVectorDomain)

    override protected def filename: String = "LinkModelTemplate"

    /**
     * One factor per other co-mention of v's query, pairing v with that co-mention's answerRef; a
     * query with no other co-mentions gives no factors.
     */
    def unroll1(v: PairRef): Iterable[FactorType] = otherCoMentions(v).map { comention => Factor(v, comention.answerRef) }

    /**
     * Returns Nil, so a changed PairRef is scored only through the factors that put it first.
     */
    def unroll2(v: PairRef) = Nil

    /**
     * Takes the second element of each ref's value, the currently chosen candidate, builds the
     * pair features and lets the template dot them with the weights.
     */
    def statistics(v: Values) = {
      val entity1 = v._1._2
      val entity2 = v._2._2
      val bothEnds = (entity1, entity2)

      val fv = createEntityPairFeatureVector(bothEnds)

      Stat(fv.value)
    }

    /**
     * Adds 1.0 to the weight of every dimension present at call time, so the pair score becomes
     * the sum of feature values; dimensions added later get no increment.
     */
    def useDefaultWeights() {
      NeighborLinkingFeatureDimensionDomain.values.foreach(value => {
        weights.increment(value.intValue, 1.0)
      })
    }
  }

  /**
   * Training objective over two refs and their target labels, used by the learners to judge
   * proposals.
   */
  class NeighborLinkObjective extends TemplateWithStatistics4[
      PairRef, TargetPairLabel[QueryMention, CandEntity],
      PairRef, TargetPairLabel[QueryMention, CandEntity]] {

    /**
     * Puts the changed ref first.
     */
    def unroll1(er: PairRef): Iterable[FactorType] = otherCoMentions(er).map { comention => Factor(er, er.target, comention.answerRef, comention.answerRef.target) }

    def unroll2(target: TargetPairLabel[QueryMention, CandEntity]) = Nil

    /**
     * Puts the changed ref third, so each co-mention pair is unrolled in both orders and, since
     * the score is symmetric, counts twice.
     */
    def unroll3(er: PairRef): Iterable[FactorType] = otherCoMentions(er).map { comention => Factor(comention.answerRef, comention.answerRef.target, er, er.target) }

    def unroll4(target: TargetPairLabel[QueryMention, CandEntity]) = Nil

    // 1.0 if both links are correct, 0.0 if both are wrong, 0.1 otherwise
    def score(s: Stat) = {
      val aimer1 = s._1
      val target1 = s._2
      val aimer2 = s._3
      val target2 = s._4

      // Only second elements are compared: with one of the two entities matching its target the
      // score is 0.1.
      val currentAnswer1 = aimer1._2
      val trueAnswer1 = target1._2

      val currentAnswer2 = aimer2._2
      val trueAnswer2 = target2._2

      if (currentAnswer1 == trueAnswer1 && currentAnswer2 == trueAnswer2)
        1.0
      else if (currentAnswer1 != trueAnswer1 && currentAnswer2 != trueAnswer2)
        0.0
      else
        0.1
    }
  }

  /**
   * Filters by !=, so the query itself is dropped while every other member of its co-mention
   * collection is kept.
   */
  def otherCoMentions(v: PairRef): Iterable[QueryMention] = for (comention <- v.query.comentions; if comention != v.query) yield comention

  /**
   * Distinct drops co-mention collections shared by several test queries. For each non-nuisance cq
   * it pairs cq with every member, including itself and nuisance ones: for a set {a, b} with b a
   * nuisance this yields (a, a) and (a, b).
   */
  def queryPairs(testQueries: Seq[QueryMention]) = {
    val comentionSets = testQueries.map(_.comentions).distinct
    for (set <- comentionSets;
         cq <- set.filterNot(_.isNuissance);
         oq <- set)
    yield {
      Seq(cq.answerRef, oq.answerRef)
    }
  }

  /**
   * Sampling runs at temperature 1.0, then at 0.01, then one near-greedy pass, each over the
   * single refs and then jointly over the pair refs. Integer division means numIters = 5 gives
   * 2 + 2 + 1 passes and numIters = 1 gives only the final pass.
   */
  def temperedInference(singleRefs: Seq[PairRef], numIters: Int, pairRefs: Seq[Seq[PairRef]], predictor: VariableSettingsSampler[PairRef], pairPredictor: VariablesSettingsSampler[PairRef]): Unit = {
    predictor.temperature = 1.0
    pairPredictor.temperature = 1.0
    predictor.processAll(singleRefs, numIters / 2)
    pairPredictor.processAll(pairRefs, numIters / 2)
    // temper
    predictor.temperature = 0.01
    pairPredictor.temperature = 0.01
    predictor.processAll(singleRefs, numIters / 2)
    pairPredictor.processAll(pairRefs, numIters / 2)
    // finish with hillclimbing
    predictor.temperature = 0.00001
    pairPredictor.temperature = 0.00001
    predictor.processAll(singleRefs, 1)
    pairPredictor.processAll(pairRefs, 1)
  }

}

/**
 * Inference-only variant: no objective, training and export just print to stderr, and
 * importWeights loads only the rank template.
 */
trait EntityNeighborbasedInferenceRankStdModel extends NeighborhoodLinkingModel {

  // MODEL
  val rankModelTemplate = new RankModelTemplate
  val linkModelTemplate = new NeighborLinkModelTemplate
  val model = new TemplateModel(rankModelTemplate, linkModelTemplate)
  /**
   * Null objective, so both samplers below are built without one and can only predict.
   */
  val objective = null

  /**
   * Samples settings of several PairRefs at once, as for the groups that queryPairs builds.
   */
  class PairRefProposer(model: Model, objective: Model) extends VariablesSettingsSampler[PairRef](model, objective) {}

  val predictor = new AnswerRefProposer(model, null)
  val pairPredictor = new PairRefProposer(model, null)

  def printWeights() {
    // Zip pairs each category name with the weight at the same index and stops at the shorter of
    // the two.
    RankingFeatureDimensionDomain.categoryValues.zip(rankModelTemplate.weights.toSeq).filter(_ != null).foreach {
      case (k, v) => println("EntityRanker: category: " + k + "=" + v)
    }
    NeighborLinkingFeatureDimensionDomain.categoryValues.zip(linkModelTemplate.weights.toSeq).filter(_ != null).foreach {
      case (k, v) => println("NeighborLinker: category: " + k + "=" + v)
    }
  }

  def exportWeights(modelDir: String) {
    System.err.println("EntityNeighborbasedInferenceRankStdModel only for inference (not for learning) no weights to export.")
  }

  def importWeights(modelDir: String) {
    rankModelTemplate.importWeights(modelDir)
  }

  def trainRank(allqueries: Seq[QueryMention], numIters: Int) {
    System.err.println("EntityNeighborbasedInferenceRankStdModel only for inference (not for learning). Nothing to train.")
  }

  def predictTopRank(testQueries: Seq[QueryMention], numIters: Int): Seq[QueryMention]

  def predictFullRank(query: QueryMention): Seq[(CandEntity, Double)]

}

/**
 * Variant whose objective is only the neighbor objective; the learners update weights with
 * SampleRank and AROW.
 */
trait EntityNeighborbasedRankStdModelStripped extends NeighborhoodLinkingModel {

  // MODEL
  val rankModelTemplate = new RankModelTemplate
  val linkModelTemplate = new NeighborLinkModelTemplate
  val model = new TemplateModel(rankModelTemplate, linkModelTemplate)
  val objective = new TemplateModel(
    new NeighborLinkObjective
  )

  val pairLearner = new PairRefProposer(model, objective) with SampleRank with AROWUpdates
  val learner = new AnswerRefProposer(model, objective) with SampleRank with AROWUpdates {
    // Checks the link weights for NaN before and after the update so the failure is tied to this
    // update, listing each weight as [index]=value.
    override def proposalsHook(proposals: Seq[Proposal]) {
      assert(!linkModelTemplate.weights.exists(x => x.isNaN), "linkModelTemplate.weights contains NaN " + linkModelTemplate.weights.toSeq.zipWithIndex.map(x => "[" + x._2  + "]" + "=" + x._1).mkString(", "))
      super.proposalsHook(proposals)
      assert(!linkModelTemplate.weights.exists(x => x.isNaN), "linkModelTemplate.weights contains NaN " + linkModelTemplate.weights.toSeq.zipWithIndex.map(x => "[" + x._2  + "]" + "=" + x._1).mkString(", "))
    }
  }

  class PairRefProposer(model: Model, objective: Model) extends VariablesSettingsSampler[PairRef](model, objective) {
  }


  /**
   * Each candidate is set in a DiffList, scored and undone, so the query's answer is left
   * unchanged; all scores share that starting state and sort highest first.
   */
  def scoreAllCands(query: QueryMention) = {
    val candWithScore = for (cand <- query.candidateEntities) yield {
      val dl = new DiffList
      query.answerRef.setDst(cand)(dl)
      val score = dl.scoreAndUndo(model)
      (cand, score)
    }
    candWithScore.sortBy(x => -x._2)
  }

  /**
   * Prediction samplers without objective, separate from the learners.
   */
  val predictor = new AnswerRefProposer(model, null)
  val pairPredictor = new PairRefProposer(model, null)

  def printWeights() {
    RankingFeatureDimensionDomain.categoryValues.zip(rankModelTemplate.weights.toSeq).filter(_ != null).foreach {
      case (k, v) => println("EntityRanker: category: " + k + "=" + v)
    }
    NeighborLinkingFeatureDimensionDomain.categoryValues.zip(linkModelTemplate.weights.toSeq).filter(_ != null).foreach {
      case (k, v) => println("NeighborLinker: category: " + k + "=" + v)
    }
  }

  /**
   * Loads only the rank weights.
   */
  def importBaseWeights(modelDir: String) {
    rankModelTemplate.importWeights(modelDir)
  }

  /**
   * Writes only the link weights, while importWeights reads both templates from the same
   * directory.
   */
  def exportWeights(modelDir: String) {
    linkModelTemplate.exportWeights(modelDir)
  }

  def importWeights(modelDir: String) {
    rankModelTemplate.importWeights(modelDir)
    linkModelTemplate.importWeights(modelDir)
  }

}

/**
 * Variant whose objective judges both pair links and ranking; both templates are exported and
 * imported, and importBaseWeights does nothing.
 */
trait EntityNeighborbasedFullJointRankStdModel extends NeighborhoodLinkingModel {

  // MODEL
  val rankModelTemplate = new RankModelTemplate
  val linkModelTemplate = new NeighborLinkModelTemplate
  val model = new TemplateModel(rankModelTemplate, linkModelTemplate)
  val objective = new TemplateModel(
    new NeighborLinkObjective,
    new RankingObjective
  )
  // Reports template counts at construction: two in the model and two in the objective.
  println("EntityNeighborbasedFullJointRankStdModel model templates: " + model.templates.size)
  println("EntityNeighborbasedFullJointRankStdModel objective templates: " + objective.templates.size)

  val pairLearner = new PairRefProposer(model, objective) with SampleRank with AROWUpdates
  val learner = new AnswerRefProposer(model, objective) with SampleRank with AROWUpdates

  class PairRefProposer(model: Model, objective: Model) extends VariablesSettingsSampler[PairRef](model, objective) {
  }

  val predictor = new AnswerRefProposer(model, null)
  val pairPredictor = new PairRefProposer(model, null)

  def printWeights() {
    RankingFeatureDimensionDomain.categoryValues.zip(rankModelTemplate.weights.toSeq).filter(_ != null).foreach {
      case (k, v) => println("EntityRanker: category: " + k + "=" + v)
    }
    NeighborLinkingFeatureDimensionDomain.categoryValues.zip(linkModelTemplate.weights.toSeq).filter(_ != null).foreach {
      case (k, v) => println("NeighborLinker: category: " + k + "=" + v)
    }
  }

  def importBaseWeights(modelDir: String) {
  }

  def exportWeights(modelDir: String) {
    rankModelTemplate.exportWeights(modelDir)
    linkModelTemplate.exportWeights(modelDir)
  }

  def importWeights(modelDir: String) {
    rankModelTemplate.importWeights(modelDir)
    linkModelTemplate.importWeights(modelDir)
  }

  def trainRank(allqueries: Seq[QueryMention], numIters: Int)

  def predictTopRank(testQueries: Seq[QueryMention], numIters: Int) : Seq[QueryMention]

  def predictFullRank(query: QueryMention): Seq[(CandEntity, Double)]

}

/**
 * Combines the base class with the stripped model and leaves training and prediction to
 * implementers.
 */
trait EntityNeighborbasedRankStdModel
  extends NeighborhoodLinkingModel with EntityNeighborbasedRankStdModelStripped {

  def trainRank(allqueries: Seq[QueryMention], numIters: Int): Unit

  def predictTopRank(testQueries: Seq[QueryMention], numIters: Int) : Seq[QueryMention]

  def predictFullRank(query: QueryMention): Seq[(CandEntity, Double)]
}
