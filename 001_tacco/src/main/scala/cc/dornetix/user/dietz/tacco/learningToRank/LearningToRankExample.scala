/*
 * Trains and tests a toy ranker that picks, for each query string, one answer from a list of
 * candidates, using Factorie. Each Query owns a PairRef variable whose value is a (query, answer)
 * edge, and its settings iterator lets a sampler try each candidate answer in turn.
 * RankModelTemplate scores the current pair as learned weights dotted with binary string-match
 * features, while RankingObjective gives 1 only when the pair matches its fixed target copy. main
 * runs leave-one-out: SampleRank with AROW updates learns weights on three queries, and a greedy
 * maximizer then picks the answer for the held-out query.
 */
package cc.dornetix.user.dietz.tacco.learningToRank

import cc.factorie._
import cc.factorie.la.SparseBinaryVector

object LearningToRankExample {

  object FeatureDimensionDomain extends CategoricalDomain[String]

  object FeatureVectorDomain extends CategoricalVectorDomain[String] {
    override lazy val dimensionDomain = FeatureDimensionDomain
  }

  class FeatureVector extends BinaryFeatureVectorVariable[String] {
    def domain = FeatureVectorDomain
  }

  /**
   * Both strings must be non-empty, because .head throws on an empty string. For example, "Eva"
   * against "Eve" sets only "first letter" and "same length".
   */
  def generateFeatures(fv: FeatureVector, answerString: String, queryString: String) {
    if (answerString == queryString) fv += "same"
    if (answerString equalsIgnoreCase queryString) fv += "same ignore case"
    if (answerString.head == queryString.head) fv += "first letter"
    if (answerString.length == queryString.length) fv += "same length"
  }

  /**
   * Indexes the four feature names up front, so every feature has a dimension before any vector is
   * built.
   */
  def fillDomain(domain: CategoricalDomain[String]) {
    domain.index("same")
    domain.index("same ignore case")
    domain.index("first letter")
    domain.index("same length")
  }

  class TargetPairLabel[A, B](val aimer: PairLabel[A, B], src: A, dst: B) extends EdgeVariable[A, B](src, dst) {
    override def toString = src + " -> " + dst
  }

  class PairLabel[A, B](trueSrc: A, trueDst: B) extends EdgeVariable[A, B](trueSrc, trueDst) {
    /**
     * Keeps the true pair in a separate variable, so the objective can still compare against it
     * after the PairRef's own value is changed.
     */
    val target = new TargetPairLabel(this, trueSrc, trueDst)

    override def toString = src + " -> " + dst
  }

  class PairRef(val query: Query, trueAnswer: Answer, val answerValues: Iterable[Answer]) extends PairLabel[Query, Answer](query, trueAnswer) with IterableSettings {
    self =>

    def settings = new SettingIterator {
      private var answerIterator = answerValues.iterator
      private val oldValue = self.value

      // Each step points the edge at the next candidate and records the change in a fresh
      // DiffList, so the sampler can score it and undo it.
      def next(d: DiffList) = {
        val d = newDiffList
        val nextAnswer = answerIterator.next()
        self.set(query, nextAnswer)(d)
        d
      }

      // Restores the value that was current when the iterator was created, then restarts the
      // candidate list.
      def reset() = {
        self.set(oldValue)(null)
        answerIterator = answerValues.iterator
      }

      def hasNext = answerIterator.hasNext
    }

    /**
     * Picks a uniformly random candidate by skipping a random number of entries. An empty
     * candidate list would make nextInt(0) throw.
     */
    def setRandomly()(implicit dl: DiffList) = setDst(answerValues.iterator.drop(random.nextInt(answerValues.size)).next())
  }

  object AnswerDomain extends CategoricalDomain[Answer]

  class Answer(val string: String) {
    override def toString = ("Answer: " + string)
  }

  def createAnswer(answertext: String): Answer = {
    new Answer(answertext)
  }

  class Query(val string: String, trueAnswer: Answer, val candidateEntities: Seq[Answer]) {
    val answerRef = new PairRef(this, trueAnswer, candidateEntities)

    override def toString = ("Query: " + string)
  }

  def createQuery(string: String, trueAnswer: Answer, candidateEntities: Seq[Answer]): Query = {
    new Query(string, trueAnswer, candidateEntities)
  }

  class RankModelTemplate extends Template1[PairRef] with DotStatistics1[SparseBinaryVector with CategoricalVectorValue[String]] {
    def statistics(v: Values) = {
      val (query, answer) = v._1
      val fv = new FeatureVector
      generateFeatures(fv, query.string, answer.string)
      new Stat(fv.value)
    }
  }

  class RankingObjective extends TemplateWithStatistics2[PairRef, TargetPairLabel[Query, Answer]] {
    /**
     * Each PairRef is paired with its own target. unroll2 returns Nil, so changes to a target
     * create no factors.
     */
    def unroll1(er: PairRef): Iterable[Factor] = new Factor(er, er.target)

    def unroll2(target: TargetPairLabel[Query, Answer]) = Nil

    /**
     * Answer does not override equality, so this compares by reference: the score is 1.0 only when
     * the current answer is the very object given as the true answer.
     */
    def score(s: Stat) = {
      val aimer = s._1
      val target = s._2
      val currentAnswer = aimer._2
      val trueAnswer = target._2
      var answer = trueAnswer
      if (currentAnswer == answer) 1.0 else 0.0
    }
  }

  class AnswerRefProposer(model: Model, objective: Model) extends VariableSettingsSampler[PairRef](model, objective) {

  }

  class AnswerMaximizer(model: Model) extends VariableSettingsGreedyMaximizer[PairRef](model) {
    override def processAll(contexts: Iterable[PairRef], numIterations: Int) {
      // Ignores the requested count and always makes a single greedy pass.
      super.processAll(contexts, 1)
    }
  }

  def main(args: Array[String]) {
    // Domain
    val e1 = createAnswer("Adam")
    val e2 = createAnswer("Eve")
    val e3 = createAnswer("Snake")
    val e4 = createAnswer("Eva")

    val q1a = createQuery("Eva", e4, Seq(e1, e2, e3, e4))
    val q1b = createQuery("eve", e2, Seq(e1, e2, e3, e4))
    val q2 = createQuery("Snake", e3, Seq(e1, e2, e3, e4))
    val q3 = createQuery("adam", e1, Seq(e1, e2, e3, e4))
    fillDomain(FeatureDimensionDomain)

    // Learning: 3 Query Examples; Inference: 1 Unknown Query
    val allqueries = Seq(q1a, q1b, q2, q3)
    // Each round holds out one query. For example, when i is 1, training uses q1a, q2 and q3, and
    // q1b is tested.
    for (i <- 0 until allqueries.length) {
      // Randomly initialize
      allqueries.foreach(q => q.answerRef.setRandomly()(null))

      // Train-Test Split
      val trainqueries = allqueries.zipWithIndex.filter(i != _._2).map(t => t._1)
      val testqueries = Seq(allqueries(i))

      // Templates: Model and Objective
      val model = new TemplateModel(new RankModelTemplate)
      val objective = new TemplateModel(new RankingObjective)

      // The learner and predictor
      val learner = new AnswerRefProposer(model, objective) with SampleRank with AROWUpdates
      val predictor = new AnswerMaximizer(model)

      // Train:
      learner.processAll(trainqueries.map(_.answerRef), 100)

      // Test:
      predictor.processAll(testqueries.map(_.answerRef), 1)
      testqueries.foreach(q => println(q.string + " (" + q.answerRef + ") Target:" + q.answerRef.target))
    }
  }
}
