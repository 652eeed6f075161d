/*
 * Compares two mentions, each a token span inside its own token sequence, and emits a binary
 * feature for every way their text, lemmas, nearby noun, verb or adjective tokens, or lemma, word
 * and POS n-grams around the span agree. The trait's public entry point runs five private checks
 * in a fixed order, and every check reports through addUnprefixedFeature into the abstract
 * addFeature. The class supplies addFeature by adding the string "prefix category value" to itself
 * as a binary feature vector. It runs the whole generation in its constructor, so a new instance
 * already holds every matching feature.
 */
package cc.dornetix.user.dietz.tacco.features.mention2mention

import cc.factorie.{BinaryFeatureVectorVariable, CategoricalVectorDomain}
import cc.dornetix.user.dietz.tacco.features.{BinaryOnlyFeatures, FeatureGenerator, MentionContext}
import cc.dornetix.user.dietz.tacco.features.data.MongoToken

/**
 * Holds the constant prefix and category names. Each feature string is built from featurePrefix,
 * one of these categories and a matched value.
 */
object StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation {
  /**
   * Passed as the prefix of every feature by addUnprefixedFeature, so all features from this
   * generator share it.
   */
  val featurePrefix = "StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation"
  /**
   * The category constants are used as written. Each one labels a single kind of match in the
   * trait's methods.
   */
  val f_unigram = "unigram"
  val f_win_cont_lem_context = "win_cont_lem_context"
  val f_win_cont_lem_4w = "win_cont_lem_4w"
  val f_prev_N_lem = "prev_N_lem"
  val f_prev_N_wf = "prev_N_wf"
  val f_prev_V_lem = "prev_V_lem"
  val f_prev_V_wf = "prev_V_wf"
  val f_prev_J_lem = "prev_J_lem"
  val f_prev_J_wf = "prev_J_wf"
  val f_post_N_lem = "post_N_lem"
  val f_post_N_wf = "post_N_wf"
  val f_post_V_lem = "post_V_lem"
  val f_post_V_wf = "post_V_wf"
  val f_post_J_lem = "post_J_lem"
  val f_post_J_wf = "post_J_wf"
  // begin context
  val f_big_lem_before = "big_lem_func_+1"
  val f_big_lem_after = "big_lem_cont_-1"
  val f_big_pos_before = "big_pos_+1"
  val f_big_pos_after = "big_pos_-1"
  val f_big_wf_before = "big_wf_func_+1"
  val f_big_wf_after = "big_wf_cont_-1"
  val f_trig_lem_before = "trig_lem_func_+1"
  val f_trig_lem_around = "trig_lem_cont_0"
  val f_trig_lem_after = "trig_lem_cont_-1"
  val f_trig_pos_before = "trig_pos_+1"
  val f_trig_pos_around = "trig_pos_0"
  val f_trig_pos_after = "trig_pos_-1"
  val f_trig_wf_before = "trig_wf_func_+1"
  val f_trig_wf_around = "trig_wf_cont_0"
  val f_trig_wf_after = "trig_wf_cont_-1"
}

trait StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation extends FeatureGenerator {
  /**
   * Fires only on an exact match of the span text, with tokens joined by "_". A span of
   * "New","York" gives "New_York", which must equal the other span's string for the feature to
   * fire.
   */
  private def unigramFeature(mention1: MentionContext, mention2: MentionContext): Unit = {
    def mentionSlice(mention1: MentionContext): Seq[MongoToken] = {
      mention1.tokenseq.slice(mention1.offsetBegin, mention1.offsetEnd)
    }

    val unigram1 = mentionSlice(mention1).map(_.getWord).mkString("_")
    val unigram2 = mentionSlice(mention2).map(_.getWord).mkString("_")
    if (unigram1.equals(unigram2)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_unigram, unigram1)
    }
  }

  private def lemmasInSpanFeature(mention1: MentionContext, mention2: MentionContext): Unit = {
    // Reads the lemma of every token in the whole sequence, not only the span. It emits one
    // feature per distinct lemma the two sequences share.
    val lemmas1 = mention1.tokenseq.map(_.getLemma).toSet
    val lemmas2 = mention2.tokenseq.map(_.getLemma).toSet
    for (lemma <- lemmas1 intersect lemmas2)
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_win_cont_lem_context, lemma)
  }

  /**
   * Keeps only tags whose first character is N, V or J. Calling head on an empty tag throws, so
   * tokens are expected to carry non-empty POS tags.
   */
  private def acceptNVJ(pos: String) = {
    Seq('N', 'V', 'J').contains(pos.head)
  }

  private def lemmasIn4WindowFeature(mention1: MentionContext, mention2: MentionContext): Unit = {
    // up to four tokens on either side of the mention, together with the mention
    def mention4Window(mention1: MentionContext): Seq[MongoToken] = {
      // The bounds are clamped to 0 and to the length. With offsetBegin=2, offsetEnd=3 and length
      // 5, the slice is 0 until 5, covering the span plus what fits of four tokens on each side.
      mention1.tokenseq.slice(math.max(0, mention1.offsetBegin - 4),
        math.min(mention1.offsetEnd + 4, mention1.tokenseq.length))
    }

    // Tokens with other tags are dropped before taking lemmas. Only shared noun, verb or adjective
    // lemmas inside both windows yield features.
    val lemmas1 = mention4Window(mention1).filter(x => acceptNVJ(x.getPos)).map(_.getLemma).toSet
    val lemmas2 = mention4Window(mention2).filter(x => acceptNVJ(x.getPos)).map(_.getLemma).toSet
    for (lemma <- lemmas1 intersect lemmas2)
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_win_cont_lem_4w, lemma)
  }

  private def lemmaWordBeforeAfterAnchor(mention1: MentionContext, mention2: MentionContext): Unit = {
    // closest token before the mention whose POS tag starts with posChar1
    def AVJbefore(mention1: MentionContext, posChar1: Char): Option[MongoToken] = {
      (for (idx <- mention1.offsetBegin - 1 to 0 by -1 if idx >= 0 && mention1.tokenseq(idx).getPos.head == posChar1) yield mention1.tokenseq(idx)).headOption
    }

    // closest token after the mention whose POS tag starts with posChar1
    def AVJafter(mention1: MentionContext, posChar1: Char): Option[MongoToken] = {
      (for (idx <- mention1.offsetEnd.to(mention1.tokenseq.length - 1) if mention1.tokenseq(idx).getPos.head == posChar1) yield mention1.tokenseq(idx)).headOption
    }

    // Each tag class is looked up once per mention. If either mention has no such token on that
    // side, no feature fires for that class. Lemma and word form are compared separately, so one
    // token pair can yield both a _lem and a _wf feature. The emitted value is taken from
    // mention1.
    val n1 = AVJbefore(mention1, 'N')
    val n2 = AVJbefore(mention2, 'N')
    if ((n1.isDefined && n2.isDefined) && (n1.get.getLemma == n2.get.getLemma)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_prev_N_lem, n1.get.getLemma)
    }
    if ((n1.isDefined && n2.isDefined) && (n1.get.getWord == n2.get.getWord)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_prev_N_wf, n1.get.getWord)
    }
    // Same comparison for the nearest preceding token with a verb tag.
    val v1 = AVJbefore(mention1, 'V')
    val v2 = AVJbefore(mention2, 'V')
    if ((v1.isDefined && v2.isDefined) && (v1.get.getLemma == v2.get.getLemma)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_prev_V_lem, v1.get.getLemma)
    }
    if ((v1.isDefined && v2.isDefined) && (v1.get.getWord == v2.get.getWord)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_prev_V_wf, v1.get.getWord)
    }
    // Same comparison for the nearest preceding token with an adjective tag.
    val j1 = AVJbefore(mention1, 'J')
    val j2 = AVJbefore(mention2, 'J')
    if ((j1.isDefined && j2.isDefined) && (j1.get.getLemma == j2.get.getLemma)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_prev_J_lem, j1.get.getLemma)
    }
    if ((j1.isDefined && j2.isDefined) && (j1.get.getWord == j2.get.getWord)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_prev_J_wf, j1.get.getWord)
    }

    // The after search starts at offsetEnd because the span end is exclusive, so the first
    // candidate is the token right after the mention.
    val n11 = AVJafter(mention1, 'N')
    val n21 = AVJafter(mention2, 'N')
    if ((n11.isDefined && n21.isDefined) && (n11.get.getLemma == n21.get.getLemma)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_post_N_lem, n11.get.getLemma)
    }
    if ((n11.isDefined && n21.isDefined) && (n11.get.getWord == n21.get.getWord)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_post_N_wf, n11.get.getWord)
    }
    val v11 = AVJafter(mention1, 'V')
    val v21 = AVJafter(mention2, 'V')
    if ((v11.isDefined && v21.isDefined) && (v11.get.getLemma == v21.get.getLemma)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_post_V_lem, v11.get.getLemma)
    }
    if ((v11.isDefined && v21.isDefined) && (v11.get.getWord == v21.get.getWord)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_post_V_wf, v11.get.getWord)
    }
    val j11 = AVJafter(mention1, 'J')
    val j21 = AVJafter(mention2, 'J')
    if ((j11.isDefined && j21.isDefined) && (j11.get.getLemma == j21.get.getLemma)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_post_J_lem, j11.get.getLemma)
    }
    if ((j11.isDefined && j21.isDefined) && (j11.get.getWord == j21.get.getWord)) {
      addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_post_J_wf, j11.get.getWord)
    }

  }

  /**
   * The lemma and word n-grams are tested only when both spans have identical text. The POS
   * n-grams below are tested regardless. For "in Paris , France" against "to Paris , Texas", the
   * prev lemmas differ, so nothing fires before the span. The post lemma "," matches, so "Paris ,"
   * is emitted as big_lem_cont_-1. The trigram after the span needs France to equal Texas, so it
   * does not fire.
   */
  def bigramsAroundMention(mention1: MentionContext, mention2: MentionContext): Unit = {
    def mentionText(mention1: MentionContext): String = mention1.tokenseq.slice(mention1.offsetBegin, mention1.offsetEnd).map(_.getWord).mkString("_")

    // the two tokens before and the two tokens after the mention, None where outside of the token sequence
    def context(mention1: MentionContext): (Option[MongoToken], Option[MongoToken], Option[MongoToken], Option[MongoToken]) = {
      val prevE = if (mention1.offsetBegin - 2 >= 0) Some(mention1.tokenseq(mention1.offsetBegin - 2)) else None
      val prev = if (mention1.offsetBegin - 1 >= 0) Some(mention1.tokenseq(mention1.offsetBegin - 1)) else None
      // offsetEnd is exclusive, so tokenseq(offsetEnd) is the first token after the span, and
      // offsetEnd + 1 is the second.
      val post = if (mention1.offsetEnd < mention1.tokenseq.size) Some(mention1.tokenseq(mention1.offsetEnd)) else None
      val postE = if (mention1.offsetEnd + 1 < mention1.tokenseq.size) Some(mention1.tokenseq(mention1.offsetEnd + 1)) else None
      return (prevE, prev, post, postE)
    }

    val unigram1 = mentionText(mention1)
    val unigram2 = mentionText(mention2)
    val (prevE1, prev1, post1, postE1) = context(mention1)
    val (prevE2, prev2, post2, postE2) = context(mention2)
    // The trigrams before and around the span sit inside the bigram test. They fire only when the
    // adjacent token before the span also matches.
    if (unigram1.equals(unigram2)) {
      if (prev1.isDefined && prev2.isDefined && prev1.get.getLemma.equals(prev2.get.getLemma)) {
        addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_big_lem_before, prev1.get.getLemma + " " + unigram1)
        if (prevE1.isDefined && prevE2.isDefined && prevE1.get.getLemma.equals(prevE2.get.getLemma))
          addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_trig_lem_before, prevE1.get.getLemma + " " + prev1.get.getLemma + " " + unigram1)
        if (post1.isDefined && post2.isDefined && post1.get.getLemma.equals(post2.get.getLemma))
          addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_trig_lem_around, prev1.get.getLemma + " " + unigram1 + " " + post1.get.getLemma)
      }
      if (post1.isDefined && post2.isDefined && post1.get.getLemma.equals(post2.get.getLemma)) {
        addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_big_lem_after, unigram1 + " " + post1.get.getLemma)
        if (postE1.isDefined && postE2.isDefined && postE1.get.getLemma.equals(postE2.get.getLemma))
          addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_trig_lem_after, unigram1 + " " + post1.get.getLemma + " " + postE1.get.getLemma)
      }
      // Repeats the lemma logic after the span on raw word forms. Case or inflection differences
      // that lemmas would hide block these features.
      if (post1.isDefined && post2.isDefined && post1.get.getWord.equals(post2.get.getWord)) {
        addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_big_wf_after, unigram1 + " " + post1.get.getWord)
        if (postE1.isDefined && postE2.isDefined && postE1.get.getWord.equals(postE2.get.getWord))
          addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_trig_wf_after, unigram1 + " " + post1.get.getWord + " " + postE1.get.getWord)
      }
    }
    // Reads the first and last span tokens, which needs a non-empty span inside the sequence. With
    // offsetEnd equal to offsetBegin, the read at offsetEnd - 1 points one token before the span,
    // and at position 0 it throws.
    val m11 = mention1.tokenseq(mention1.offsetBegin)
    val m12 = mention1.tokenseq(mention1.offsetEnd - 1)
    val m21 = mention2.tokenseq(mention2.offsetBegin)
    val m22 = mention2.tokenseq(mention2.offsetEnd - 1)
    // The POS bigram before the span compares the tags of the first span tokens and of the
    // preceding tokens. The token texts do not need to match.
    if (m11.getPos.equals(m21.getPos)) {
      if (prev1.isDefined && prev2.isDefined && prev1.get.getPos.equals(prev2.get.getPos)) {
        addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_big_pos_before, prev1.get.getPos + " " + m11.getPos)
        if (prevE1.isDefined && prevE2.isDefined && prevE1.get.getPos.equals(prevE2.get.getPos))
          addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_trig_pos_before, prevE1.get.getPos + " " + prev1.get.getPos + " " + m11.getPos)
        if (post1.isDefined && post2.isDefined && post1.get.getPos.equals(post2.get.getPos))
          if (m12.getPos.equals(m22.getPos))
            // Joins four tags: the tag before, the first span tag, the last span tag and the tag
            // after. For a one-token NNP mention between DT and VBZ, this gives "DT NNP NNP VBZ".
            // post2 is used here, but it equals post1 because of the check above.
            addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_trig_pos_around, prev1.get.getPos + " " + m11.getPos + " " + m12.getPos + " " + post2.get.getPos)
      }
    }
    // The POS tests after the span key on the last span token. They run independently of the
    // first-token test, so a pair can match on one side only.
    if (m12.getPos.equals(m22.getPos)) {
      if (post1.isDefined && post2.isDefined && post1.get.getPos.equals(post2.get.getPos)) {
        addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_big_pos_after, m12.getPos + " " + post1.get.getPos)
        if (postE1.isDefined && postE2.isDefined && postE1.get.getPos.equals(postE2.get.getPos))
          addUnprefixedFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.f_trig_pos_after, m12.getPos + " " + post1.get.getPos + " " + postE1.get.getPos)
      }
    }
  }

  /**
   * Use this method to generate the features.
   */
  def generateStanfordUbcPosAffinityFeatures(mention1: MentionContext, mention2: MentionContext): Unit = {
    // The five checks share no state apart from the feature sink. Their order only decides the
    // order in which features are added.
    unigramFeature(mention1, mention2)
    lemmasInSpanFeature(mention1, mention2)
    lemmasIn4WindowFeature(mention1, mention2)
    lemmaWordBeforeAfterAnchor(mention1, mention2)
    bigramsAroundMention(mention1, mention2)
  }

  /**
   * Every category and value goes through here with the object's featurePrefix. This way the
   * mixing class alone decides how a feature is stored.
   */
  private def addUnprefixedFeature(category: String, value: String): Unit = {
    addFeature(StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation.featurePrefix, category, value)
  }
}

/**
 * Implements the features of the Stanford UBC publication
 *
 * Entity Linking at TAC KBP - SupervisedDisambiguation
 */
class StanfordUbcEntityLinkingTacKbpSupervisedDisambiguationFeature(val mention1: MentionContext,
                                                                    val mention2: MentionContext,
                                                                    val domain: CategoricalVectorDomain[String])
  extends BinaryFeatureVectorVariable[String]
  with StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation
  with BinaryOnlyFeatures {

  /**
   * Joins the parts with single spaces, for example
   * "StanfordUbcEntityLinkingTacKbpSupervisedDisambiguation unigram New_York". The result is added
   * to this binary vector as a category of domain.
   */
  def addFeature(prefix: String, category: String, value: String): Unit = {
    this += prefix + " " + category + " " + value
  }

  // This statement runs in the class body, after the parent and trait initialisers. Features are
  // therefore computed once, at construction, from mention1 and mention2.
  this.generateStanfordUbcPosAffinityFeatures(mention1, mention2)
}
