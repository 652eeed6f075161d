/*
 * Adds entity-link coordination on top of an entity ranker: a template scores whether each
 * EntityLink agrees with its target, and a SampleRank learner with AROW updates trains only that
 * template. For each (PairRef, BinaryLabel, EntityLink) triple, the settings iterator crosses
 * every answer of the pair with both Boolean values. It sets the pair, then the label, and lets
 * the link follow from coordination; reset restores the values captured before the first proposal.
 * The shared model also drives a near-greedy answer maximizer.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.entitylink

import cc.factorie._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.ranker.EntityRanker

trait EntityLinkBonusBasic extends EntityRanker {

  /**
   * Unrolling from either side yields the same single factor over a link and its target, so a
   * change to either variable rescores it.
   */
  class EntityLinkModelTemplate extends Template2[EntityLink, EntityLinkTarget] with DotStatistics1[BooleanValue] {
    def unroll1(aimer: EntityLink): Iterable[Factor] = Factor(aimer, aimer.target)

    def unroll2(target: EntityLinkTarget): Iterable[Factor] = Factor(target.aimer, target)

    def statistics(values: Values) =
      // The only feature is whether link and target values are equal, so the template learns one
      // weight per Boolean outcome.
      Stat(new BooleanVariable(values._1 == values._2).value)
  }

  class ClassifyProposer(model: Model, objective: Model) extends VariableSettingsSampler[BinaryLabel](model, objective)

  class ClassifyMaximizer(model: Model, objective: Model) extends VariableSettingsGreedyMaximizer[BinaryLabel](model, objective) {
    // just get highest scoring label
    override def processAll(contexts: Iterable[BinaryLabel], numIterations: Int): Unit =
      // Whatever numIterations the caller passes, only one pass is run.
      super.processAll(contexts, 1)
  }

  class MySettingsIterator extends SettingIterator {
    // variables: PairRef, BinaryLabel, EntityLink
    var variablesSet: (PairRef, BinaryLabel, EntityLink) = null
    /**
     * Values of the three variables before the first proposal, used by reset to undo proposals.
     */
    var prevSettings: ((QueryMention, CandEntity), CategoricalValue[Boolean], BooleanValue) = null

    def combis(pair: PairRef): Iterable[((QueryMention, CandEntity), BooleanDomain.ValueType)] =
      // Cross product of the pair's answer values with both Boolean values; a pair with 3 answers
      // yields 6 settings.
      for (pairAnswer <- pair.answerValues; ind1 <- BooleanDomain.values) yield ((pair.src,pairAnswer), ind1)

    var combiIterator: Iterator[((QueryMention, CandEntity), BooleanDomain.ValueType)] = null

    def setVariables(variables: (PairRef, BinaryLabel, EntityLink)): Unit = {
      variablesSet = variables
      prevSettings = null
      combiIterator = combis(variables._1).toIterator   // "toIterator" makes sure that the combination sequence is not re-evaluated on each call of "next"
    }

    def variables: (PairRef, BinaryLabel, EntityLink) = variablesSet

    def pairref: PairRef = variables._1

    def nilLabel: BinaryLabel = variables._2

    def linkLabel: EntityLink = variables._3

    var pairIterator = null;

    def next(d: DiffList): DiffList = {
      // Captured only on the first call after setVariables, so later calls never overwrite the
      // original state.
      if (prevSettings == null) prevSettings = (pairref.value, nilLabel.value, linkLabel.value)
      val result = newDiffList
      val nextCombi = combiIterator.next()
      val (labelVal, ind1Val) = nextCombi
      // set next values -- order is important! First, set label (outgoing ambiguity), then the
      // pair-based coordination factors can follow what the label prefers, finally, the global incoming
      // label can follow the local coordination factor
      pairref.set(labelVal)(result)
      nilLabel.set(ind1Val.asInstanceOf[CategoricalValue[Boolean]])(result)
      linkLabel.fetchValueFromCoordination(result)
      result
    }

    def reset: Unit = {
      val (prevlabel, prevind1, prevind2) = prevSettings
      // A null DiffList means these restoring changes are not recorded.
      pairref.set(prevlabel)(null)
      nilLabel.set(prevind1)(null)
      linkLabel.set(prevind2)(null)
      // setVariables must be called again before the next round of iteration.
      combiIterator = null
      prevSettings = null
    }

    def hasNext: Boolean = combiIterator.hasNext
  }

  trait MyCombis extends SettingsSampler[(PairRef, BinaryLabel, EntityLink)] {

    /**
     * One iterator instance is shared, so each settings call restarts it on the new variables.
     */
    val settingsIter = new MySettingsIterator

    override def settings(variables: (PairRef, BinaryLabel, EntityLink)) = {
      settingsIter.setVariables(variables)
      settingsIter
    }
  }

  class EntityLinkProposer extends SettingsSampler[(PairRef, BinaryLabel, EntityLink)](model, objective) with SampleRank with AROWUpdates with MyCombis {
    override def familiesToUpdate = {
      val allTemplates = super.familiesToUpdate
      // Restricting updates to the link template leaves the rank template's weights untouched
      // during this training.
      allTemplates.filter(f => f.isInstanceOf[EntityLinkModelTemplate])
    }
  }


  val rankModelTemplate = new RankModelTemplate

  private val entityLinkTemplate = new EntityLinkModelTemplate

  val model = new TemplateModel(rankModelTemplate, entityLinkTemplate)

  val objective = new TemplateModel(new RankingObjective)

  val entityLinkLearner = new EntityLinkProposer

  val predictor = new AnswerMaximizer(model = this.model)
  // A temperature this close to zero makes sampling almost always pick the top scoring answer.
  predictor.temperature = 0.00001

  def printWeights() = {
    // The statistic is indexed by the Boolean value's int index, so these two weights are the
    // biases for agreement and disagreement.
    val trueFeatIndex = BooleanDomain.trueValue.intValue
    val falseFeatIndex = BooleanDomain.falseValue.intValue
    println("EntityLinkBonus: bias for linked " + entityLinkTemplate.weights(trueFeatIndex))
    println("EntityLinkBonus: bias for unlinked " + entityLinkTemplate.weights(falseFeatIndex))
  }

  def trainEntityLink(queries: Seq[EntityLink], numIters: Int) = {
    // Each link supplies its mention's query answer reference and its label, forming the triple
    // the settings iterator expects.
    val pairrefs = queries.map(el =>(el.src.query.answerRef, el.src.label, el))
    entityLinkLearner.processAll(pairrefs, numIterations = numIters)
 }
}
