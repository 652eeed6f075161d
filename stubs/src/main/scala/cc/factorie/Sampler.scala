// Stand-in for the 2012 factorie API (cc.factorie), written from this project's callers; see README.md.
package cc.factorie

import scala.collection.mutable

/** One setting of a context: its changes (undone) and how much they change model and objective. */
case class Proposal(diff: DiffList, modelScore: Double, objectiveScore: Double)

trait ProposalsHook {
  def proposalsHook(proposals: Seq[Proposal]): Unit = {}
}

/**
 * For each context, tries every setting and scores it with the model (and the objective, if
 * any), then makes one setting, drawn with probability proportional to exp(modelScore/temperature).
 */
abstract class SettingsSampler[C](val model: Model, objective: Model) extends ProposalsHook {
  var temperature = 1.0

  def settings(context: C): SettingIterator

  def proposals(context: C): Seq[Proposal] = {
    val it = settings(context)
    val result = mutable.ArrayBuffer[Proposal]()
    while (it.hasNext) {
      val d = it.next(null)
      val modelScore = d.scoreAndUndo(model)
      val objectiveScore = if (objective == null) 0.0 else {
        d.redo()
        d.scoreAndUndo(objective)
      }
      result += Proposal(d, modelScore, objectiveScore)
    }
    it.reset()
    result
  }

  def pick(proposals: Seq[Proposal]): Proposal = {
    val max = proposals.map(_.modelScore).max
    val weights = proposals.map(p => math.exp((p.modelScore - max) / temperature))
    var r = random.nextDouble() * weights.sum
    val i = weights.indexWhere { w => r -= w; r < 0 }
    proposals(if (i >= 0) i else weights.lastIndexWhere(_ > 0))
  }

  def process(context: C): Unit = {
    val ps = proposals(context)
    if (ps.nonEmpty) {
      proposalsHook(ps)
      pick(ps).diff.redo()
    }
  }

  def processAll(contexts: Iterable[C], numIterations: Int): Unit =
    for (_ <- 0 until numIterations; c <- contexts) process(c)
}

/** The contexts are variables with IterableSettings. */
class VariableSettingsSampler[V <: Variable](model: Model, objective: Model) extends SettingsSampler[V](model, objective) {
  def settings(v: V): SettingIterator = v.asInstanceOf[IterableSettings].settings
}

/** The contexts are sequences of variables; their settings are all combinations of the variables' settings. */
class VariablesSettingsSampler[V <: Variable](model: Model, objective: Model) extends SettingsSampler[Seq[V]](model, objective) {
  def settings(vs: Seq[V]): SettingIterator = new SettingIterator {
    // each variable's settings as changes from its current value (made, then undone)
    private val choices = vs.map { v =>
      val it = v.asInstanceOf[IterableSettings].settings
      val ds = mutable.ArrayBuffer[DiffList]()
      while (it.hasNext) {
        val d = it.next(null)
        d.undo()
        ds += d
      }
      it.reset()
      ds
    }
    private val combinations = choices.foldLeft(Seq(Seq[DiffList]()))((cs, ds) => for (c <- cs; d <- ds) yield c :+ d).iterator

    def hasNext = combinations.hasNext

    def next(d: DiffList) = {
      val nd = newDiffList
      combinations.next().foreach(nd ++= _)
      nd.redo()
      nd
    }

    def reset(): Unit = {}
  }
}

/** Makes the setting with the highest model score. */
class VariableSettingsGreedyMaximizer[V <: Variable](model: Model, objective: Model = null) extends VariableSettingsSampler[V](model, objective) {
  override def pick(proposals: Seq[Proposal]): Proposal = proposals.maxBy(_.modelScore)
}

/**
 * Learning from a sampler's proposals: the best proposal by the objective should outscore by the
 * model, by a margin of 1, the best-scoring proposal that the objective ranks lower. When it does
 * not, the weights of the model's dot templates are updated (updateWeights) along the difference of
 * the two proposals' statistics.
 */
trait SampleRank extends ProposalsHook {
  this: SettingsSampler[_] =>
  /** Model scores of the last compared pair: the model's choice and the objective's. */
  var predictedScore = 0.0
  var targetScore = 0.0

  def familiesToUpdate: Seq[DotFamily] = model.templates.collect { case f: DotFamily => f }

  def updateWeights(difference: Map[DotFamily, Map[Int, Double]]): Unit

  override def proposalsHook(proposals: Seq[Proposal]): Unit = {
    super.proposalsHook(proposals)
    val good = proposals.maxBy(p => (p.objectiveScore, p.modelScore))
    val worse = proposals.filter(_.objectiveScore < good.objectiveScore)
    if (worse.nonEmpty) {
      val bad = worse.maxBy(_.modelScore)
      predictedScore = proposals.map(_.modelScore).max
      targetScore = good.modelScore
      if (good.modelScore - bad.modelScore < 1.0) {
        val variables = (good.diff ++ bad.diff).map(_.variable).distinct
        val goodStats = statistics(good, variables)
        val badStats = statistics(bad, variables)
        updateWeights(familiesToUpdate.map(f => f -> (goodStats(f).keySet ++ badStats(f).keySet).map(i => i -> (goodStats(f)(i) - badStats(f)(i))).toMap).toMap)
      }
    }
  }

  /** The summed statistics vectors, per family, of the factors of the variables under a proposal. */
  private def statistics(p: Proposal, variables: Seq[Variable]): Map[DotFamily, mutable.Map[Int, Double]] = {
    val sums = familiesToUpdate.map(f => f -> mutable.Map[Int, Double]().withDefaultValue(0.0)).toMap
    p.diff.redo()
    for (factor <- model.factors(variables); sum <- sums.get(factor.template.asInstanceOf[DotFamily]); (i, x) <- factor.statistics.activeElements)
      sum(i) += x
    p.diff.undo()
    sums
  }
}

/**
 * AROW (adaptive regularization of weights) steps: each weight has a confidence (variance, from 1
 * down); a step moves the weights to give the difference a margin of 1, scaled by the confidence,
 * and then shrinks the variances of the weights it moved.
 */
trait AROWUpdates extends SampleRank {
  this: SettingsSampler[_] =>
  val regularization = 1.0
  private val variances = mutable.Map[DotFamily, mutable.Map[Int, Double]]()

  def updateWeights(difference: Map[DotFamily, Map[Int, Double]]): Unit = {
    val margin = difference.map { case (f, d) => d.map { case (i, x) => f.weights(i) * x }.sum }.sum
    def variance(f: DotFamily) = variances.getOrElseUpdate(f, mutable.Map[Int, Double]().withDefaultValue(1.0))
    val confidence = difference.map { case (f, d) => d.map { case (i, x) => variance(f)(i) * x * x }.sum }.sum
    if (margin < 1.0 && confidence > 0) {
      val beta = 1.0 / (confidence + regularization)
      val alpha = (1.0 - margin) * beta
      for ((f, d) <- difference; (i, x) <- d) {
        val v = variance(f)(i)
        f.weights.increment(i, alpha * v * x)
        variance(f)(i) = v - beta * v * v * x * x
      }
    }
  }
}
