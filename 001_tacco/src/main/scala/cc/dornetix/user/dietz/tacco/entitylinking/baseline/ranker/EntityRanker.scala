/*
 * Ranks candidate entities for a query mention with a factorie template model. Each PairRef value,
 * a query paired with one candidate, becomes a sparse binary feature vector through
 * createFeatureVector, which also sees the query's other candidates. RankModelTemplate scores that
 * vector as a dot product with its weights. During training, RankingObjective's 1.0 or 0.0 match
 * score guides the sampler with SampleRank and AROW updates; at prediction time AnswerMaximizer
 * picks the best setting greedily. Feature names and vectors share one dimension domain, so weight
 * index i belongs to category i, which printWeights relies on.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker

import cc.factorie._
import cc.factorie.la.SparseBinaryVector
import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.entitylinking.loader.ExportableTemplateWeights

trait EntityRanker {
  val RankingFeatureDimensionDomain: CategoricalDomain[String] = new CategoricalDomain[String]
  val RankingFeatureVectorDomain: RankingFeatureVectorDomainClass = new RankingFeatureVectorDomainClass {
    override lazy val dimensionDomain = RankingFeatureDimensionDomain
  }

  /**
   * Implementations build the features from the mention, the proposed answer and the competing
   * candidates.
   */
  def createFeatureVector(mention: DataMention, answer: DataEntity, otherCandidates: Seq[DataEntity]): RankFeatureVector

  // the pair's features, given the query's other candidates
  def createFeatureVector(bothEnds: (QueryMention, CandEntity)): RankFeatureVector =
    // For candidates A, B and C paired with B, the competitors passed on are the data of A and C;
    // matching uses !=, so any candidate equal to B is dropped too.
    createFeatureVector(bothEnds._1.data, bothEnds._2.data, bothEnds._1.candidateEntities.filter(new NotSameEntity(bothEnds)).map(new EntityData))

  // vector domains
  class RankingFeatureVectorDomainClass extends CategoricalVectorDomain[String] {
    override def filename = "RankingFeatureVectorDomainClass"
  }

  trait RankFeatureVector extends SparseBinaryCategoricalVectorVar[String]

  // templates
  class RankModelTemplate extends Template1[PairRef] with DotStatistics1[SparseBinaryVector with CategoricalVectorValue[String]] with ExportableTemplateWeights {
    override protected def filename = "RankModelTemplate"

    override def statisticsDomains = Seq(RankingFeatureVectorDomain)

    def statistics(v: Values) = {
      val bothEnds = v._1
      val fv = createFeatureVector(bothEnds)
      new Stat(fv.value)
    }
  }

  class RankingObjective extends TemplateWithStatistics2[PairRef, TargetPairLabel[QueryMention, CandEntity]] {
    def unroll1(er: PairRef): Iterable[Factor] = new Factor(er, er.target)

    /**
     * Only the PairRef side creates factors; changing the target adds none.
     */
    def unroll2(target: TargetPairLabel[QueryMention, CandEntity]) = Nil

    /**
     * Scores 1.0 only when the pair's current entity equals the target's entity: with gold B,
     * proposing B gives 1.0 and proposing A gives 0.0.
     */
    def score(s: Stat) = {
      val aimer = s._1
      val target = s._2
      val currentAnswer = aimer._2
      val trueAnswer = target._2
      if (currentAnswer == trueAnswer) 1.0 else 0.0
    }
  }

  // proposers
  class AnswerRefProposer(model: Model, objective: Model) extends VariableSettingsSampler[PairRef](model, objective)

  // maximizers
  class AnswerMaximizer(model: Model) extends VariableSettingsGreedyMaximizer[PairRef](model) {
    // always a single pass, regardless of the requested number of iterations
    override def processAll(contexts: Iterable[PairRef], numIterations: Int) {
      super.processAll(contexts, 1)
    }
  }
}

trait EntityRankStdModel extends EntityRankStdModelStripped {
  def trainRank(allqueries: Seq[QueryMention], numIters: Int)

  def predictTopRank(testQueries: Seq[QueryMention], numIters: Int): Seq[QueryMention]

  def predictFullRank(query: QueryMention): Seq[(CandEntity, Double)]
}

trait EntityRankStdModelStripped extends EntityRanker {
  val rankModelTemplate = new RankModelTemplate
  val model = new TemplateModel(rankModelTemplate)
  val objective = new TemplateModel(new RankingObjective)

  val learner = new AnswerRefProposer(model, objective) with SampleRank with AROWUpdates
  val predictor = new AnswerMaximizer(model)
  predictor.temperature = 0.00001

  def printWeights() {
    // Pairs the i-th category name with the i-th weight; the zip stops at the shorter list.
    RankingFeatureDimensionDomain.categoryValues
      .zip(rankModelTemplate.weights.toSeq)
      .filter(_ != null).foreach {
      case (k, v) =>
        println("EntityRanker: category: " + k + "=" + v)
    }
  }

  def exportWeights(modelDir: String) = rankModelTemplate.exportWeights(modelDir)

  def importWeights(modelDir: String) = rankModelTemplate.importWeights(modelDir)
}
