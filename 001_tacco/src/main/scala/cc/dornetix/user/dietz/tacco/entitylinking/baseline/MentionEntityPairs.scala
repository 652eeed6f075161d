/*
 * Defines the factorie variables for an entity-linking model: each query mention picks one
 * candidate entity, binary labels mark nil decisions and mention links, and boolean edges tie two
 * nil decisions together. A QueryMention builds its own PairRef, whose destination is the
 * predicted entity and whose target holds the true one. During inference, the PairRef settings
 * step through the candidates and record each change in a DiffList. An EntityLink reads the labels
 * and current answers of its two NilLabeledPairs to set its own value. Mentions and entities
 * compare equal by their data objects alone.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import cc.factorie._
import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention}

object MentionEntityPairs {
  /**
   * Default true value of a nil label when no ground truth is given.
   */
  val UnknownNil = true
  /**
   * Default true value of a mention-link label when no ground truth is given.
   */
  val UnknownMentionLink = false

  /**
   * Label variable in pair-wise Disambiguation model
   */
  class TargetPairLabel[A, B](val aimer: PairLabeledPair[A, B], src: A, dst: B) extends EdgeVariable[A, B](src, dst) {
    override def toString() = src + " -> " + dst
  }

  /**
   * Label variable with target in pair-wise Disambiguation model
   */
  class PairLabeledPair[A, B](trueSrc: A, trueDst: B) extends EdgeVariable[A, B](trueSrc, trueDst) {
    /**
     * Holds the true source and destination; its aimer points back to this pair.
     */
    val target = new TargetPairLabel[A, B](this, trueSrc, trueDst)

    override def toString() = src + " -> " + dst
  }

  /**
   * Ref Variable in pair-wise Disambiguation model
   */
  class PairRef(val query: QueryMention, trueAnswer: CandEntity, val answerValues: Iterable[CandEntity]) extends PairLabeledPair[QueryMention, CandEntity](query, trueAnswer) with IterableSettings {

    /**
     * Each call to next moves to the following candidate and returns a fresh DiffList holding that
     * change; the DiffList passed in is not used.
     */
    def settings = new SettingIterator {
      var answerIterator = answerValues.iterator
      // Captured when the iterator is created, so reset restores the value from that moment, not
      // the value at reset time.
      val oldValue = PairRef.this.value

      def next(d: DiffList) = {
        val nd = newDiffList
        val nextAnswer = answerIterator.next()
        PairRef.this.set(query, nextAnswer)(nd)
        nd
      }

      def reset = {
        // A null DiffList means this restore is not recorded for undo.
        PairRef.this.set(oldValue)(null)
        answerIterator = answerValues.iterator
      }

      def hasNext = answerIterator.hasNext
    }

    def setRandomly()(implicit dl: DiffList): Unit = {
      // Draws a uniform index, so answerValues must be non-empty; with three candidates,
      // nextInt(3) returning 2 selects the third one.
      setDst(answerValues.iterator.drop(random.nextInt(answerValues.size)).next())
    }

    /**
     * trueAnswer is NonEntity when the mention has no ground truth.
     */
    def setToTarget()(implicit dl: DiffList): Unit = setDst(trueAnswer)
  }

  object AnswerDomain extends CategoricalDomain[CandEntity]

  class CandEntity(val string: String, val data: DataEntity) {
    override def toString() = "Answer: " + string

    /**
     * Hash and equality ignore string, so two entities sharing data count as one.
     */
    override def hashCode = data.hashCode()

    override def equals(other: Any) = other match {
      case that: CandEntity => this.data.equals(that.data)
      case _ => false
    }
  }

  class QueryMention(val string: String, val data: DataMention,
                     trueAnswer: Option[CandEntity],
                     val candidateEntities: Seq[CandEntity],
                     val isNuissance: Boolean = false) {
    /**
     * Without a ground truth the target becomes NonEntity; hasGroundTruthAnswer tells that case
     * apart from a real answer.
     */
    val answerRef = new PairRef(this, trueAnswer.getOrElse(NonEntity), candidateEntities)
    /**
     * Starts as null, so comentions returns null until setCoMentionSet is called.
     */
    val coMentionsRef = new RefVariable[CoMentions](null)

    override def toString() = "Query: " + string

    def groundTruthAnswer = answerRef.target.dst

    def predictedAnswer = answerRef.dst

    def hasGroundTruthAnswer = trueAnswer.isDefined

    def setCoMentionSet(set: CoMentions) = coMentionsRef.set(set)(null)

    def comentions = coMentionsRef.value

    override def hashCode = data.hashCode()

    override def equals(other: Any) = other match {
      case that: QueryMention => this.data.equals(that.data)
      case _ => false
    }
  }

  class CoMentions extends SetVariable[QueryMention]
  object CoMentions {
    def buildFrom(qms: Seq[QueryMention]) = {
      val com = new CoMentions
      // Adds members without recording diffs.
      qms.foreach(com.add(_)(null))
      com
    }
  }

  /**
   * Sentinel answer for a mention with no linked entity.
   */
  object NonEntity extends CandEntity("none", new DataEntity {})

  /**
   * Entity Linking Extension
   */
  class NilLabeledPair(val query: QueryMention, val answer: CandEntity,
                             val trueLabelOption: Option[Boolean]) {
    var label = new BinaryLabel(trueLabelOption.getOrElse(UnknownNil), this)
    
    override def toString = query.toString + " " + answer.toString + " " + trueLabelOption.toString + " " + label.toString
  }
  class BinaryLabel(trueLabel: Boolean, val pair: NilLabeledPair) extends LabelVariable(trueLabel) {
    def domain = BooleanDomain
  }

  /**
   * Mention Coreference Extension
   */
  trait MentionWithContext {
    def name: String
    def docId: String
    def source: String
  }

  trait CorefMention {
    def string: String
  }

  class TextMention(val string: String, val data: DataMention with MentionWithContext) extends CorefMention

  class TitleMention(val string: String, val data: DataEntity with MentionWithContext, val kbEntity: CandEntity) extends CorefMention

  class MentionLinkPair(val m1: QueryMention, val m2: QueryMention, trueLabelOption: Option[Boolean]) {
    val label = new BinaryMentionLinkLabel(trueLabelOption.getOrElse(UnknownMentionLink), this)
  }

  class BinaryMentionLinkLabel(trueLabel: Boolean, val pair: MentionLinkPair) extends LabelVariable(trueLabel) {
    def domain = BooleanDomain
  }

  /**
   * Coordination extension
   */
  class EntityLink(val src: NilLabeledPair, val dst: NilLabeledPair,
                   shouldBeLinked: Boolean,
                   val isLinked: (CandEntity, CandEntity) => Boolean)
    extends BooleanVariable(!shouldBeLinked) {
    val target = new EntityLinkTarget(shouldBeLinked, this)

    def setToNil(dl: DiffList): Unit = setCategory(false)(dl)

    def setToLinked(srcEntity: CandEntity, dstEntity: CandEntity, dl: DiffList): Unit = setCategory(isLinked(srcEntity, dstEntity))(dl)

    /**
     * For example, if both labels are false and the answers are A and B, the edge becomes
     * isLinked(A, B). If either label is true, the edge becomes false.
     */
    def fetchValueFromCoordination(dl: DiffList): Unit = {
      // check if both queries are linked to non-nil, otherwise set edge to nil
      if (src.label.categoryValue || dst.label.categoryValue) setToNil(dl)
      else {
        val srcEntity = src.query.answerRef.dst
        val dstEntity = dst.query.answerRef.dst
        setToLinked(srcEntity, dstEntity, dl)
      }
    }
  }

  /**
   * Ground-truth value for an EntityLink; aimer refers back to that edge.
   */
  class EntityLinkTarget(shouldBeLinked: Boolean, val aimer: EntityLink) extends BooleanVariable(shouldBeLinked)

}
