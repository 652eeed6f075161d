/*
 * Scores how closely an entity-linking mention's surface name matches a candidate Wikipedia
 * entity's name, and records the results as features through the FeatureGenerator methods that the
 * trait mixes in. generateSurfaceLLCFeatures is the entry point: it runs the four dice tests, the
 * acronym test and the substring test in that order. Each test records its own features and
 * returns whether it passed. A final weak-alias flag is then set from those three results. The
 * companion object holds the shared feature names, the thresholds and the name normalizer that
 * most tests apply before comparing.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data.{ELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.features.FeatureGenerator
import cc.dornetix.user.dietz.tacco.features.util.SetMeasures

object LLCSurfaceEntityLinking {

  /**
   * Category names used as feature keys; every feature is recorded under featurePrefix with one of
   * these as its category.
   */
  object LLCSurfaceEntityLinkingFeatures {

    val featurePrefix = "LLCSurfaceEntityLinkingFeatures"

    val diceTestFullWord = "diceTestFullWord"
    val diceTestFullWordScore = "diceTestFullWordScore"
    val diceTestFullCharacter = "diceTestFullCharacter"
    val diceTestFullCharacterScore = "diceTestFullCharacterScore"
    val diceTestAlignedCharacter = "diceTestAlignedCharacter"
    val diceTestAlignedCharacterScore = "diceTestAlignedCharacterScore"
    val diceTestAlignedWord = "diceTestAlignedWord"
    val diceTestAlignedWordScore = "diceTestAlignedWordScore"

    val weakAlias = "WEAK_ALIAS"

    val substrTest = "SUBSTR_TEST"

    val acroTestFirstLetter = "acroTestFirstLetter"
    val acroTestRandom = "acroTestRandom"

    /**
     * A dice score passes its test only when it is strictly greater than its threshold, so a score
     * of exactly 0.9 fails.
     */
    val diceThreshFullWord = .9
    val diceThreshFullCharacter = .9
    val diceThreshAlignedCharacter = .9
    val diceThreshAlignedWord = .9

    def normalizeName(name: String): String = TextNormalizer.normalizeText(name)
  }

  /**
   * Each test writes features as a side effect, so calling a test method more than once for the
   * same pair records its features again.
   */
  trait LLCSurfaceEntityLinkingFeatures extends FeatureGenerator {

    import LLCSurfaceEntityLinking.LLCSurfaceEntityLinkingFeatures._

    /**
     * Runs all four dice tests so that each one records its own score and 0/1 flag feature, and
     * tells whether any of them passed (the non-short-circuit | runs every test).
     */
    def diceTestFeature(mention: ELQuery, entity: WikipediaEntity) = {
      diceTestCharacterFeature(mention, entity) |
      diceTestWordFeature(mention, entity) |
      diceTestCharacterAlignedFeature(mention, entity) |
      diceTestWordAlignedFeature(mention, entity)
    }

    /**
     * Compares the sets of distinct words, so repetition and word order in either name do not
     * change the score.
     */
    def diceTestWordFeature(mention: ELQuery, entity: WikipediaEntity): Boolean = {
      val mtext: Array[String] = normalizeName(mention.name).split(" ")
      val etext: Array[String] = normalizeName(entity.name).split(" ")
      val dice_full_unigram = new SetMeasures(mtext.toSet, etext.toSet).diceCorrect

      // The raw score is recorded whether or not the test passes, so it sits alongside the 0/1
      // flag.
      addUnprefixedValueFeature(diceTestFullWordScore, dice_full_unigram)
      if (dice_full_unigram > diceThreshFullWord) {
        addUnprefixedValueFeature(diceTestFullWord, 1.0); true
      }
      else {
        addUnprefixedValueFeature(diceTestFullWord, 0.0); false
      }
    }

    def diceTestCharacterFeature(mention: ELQuery, entity: WikipediaEntity): Boolean = {
      // Uses the distinct characters of the whole normalized name, so "abc" and "cab" give
      // identical sets.
      val mtext: Set[Char] = normalizeName(mention.name).toCharArray.toSet
      val etext: Set[Char] = normalizeName(entity.name).toCharArray.toSet
      val dice_full_unigram = new SetMeasures(mtext, etext).diceCorrect

      addUnprefixedValueFeature(diceTestFullCharacterScore, dice_full_unigram)
      if (dice_full_unigram > diceThreshFullCharacter) {
        addUnprefixedValueFeature(diceTestFullCharacter, 1.0); true
      }
      else {
        addUnprefixedValueFeature(diceTestFullCharacter, 0.0); false
      }
    }

    def diceTestWordAlignedFeature(mention: ELQuery, entity: WikipediaEntity): Boolean = {
      val mtext = normalizeName(mention.name).split(" ")
      val etext = normalizeName(entity.name).split(" ")

      // compare the leading and the trailing words, both cut to the shorter length
      val maxLen = math.min(mtext.length, etext.length)

      val mtextSplit = mtext.slice(0, maxLen).toSet
      val etextSplit = etext.slice(0, maxLen).toSet
      val diceLeft = new SetMeasures(mtextSplit, etextSplit).diceCorrect

      val mtextSplit1 = mtext.slice(mtext.length - maxLen, mtext.length).toSet
      val etextSplit1 = etext.slice(etext.length - maxLen, etext.length).toSet
      val diceRight = new SetMeasures(mtextSplit1, etextSplit1).diceCorrect

      // Taking the larger score lets a name pass when either its first or its last words line up.
      val diceBoth = math.max(diceLeft, diceRight)
      addUnprefixedValueFeature(diceTestAlignedWordScore, diceBoth)

      if (diceBoth > diceThreshAlignedWord) {
        addUnprefixedValueFeature(diceTestAlignedWord, 1.0)
        true
      }
      else {
        addUnprefixedValueFeature(diceTestAlignedWord, 0.0)
        false
      }
    }

    def diceTestCharacterAlignedFeature(mention: ELQuery, entity: WikipediaEntity): Boolean = {
      val mtext = normalizeName(mention.name)
      val etext = normalizeName(entity.name)

      // compare the leading and the trailing characters, both cut to the shorter length
      val maxLen = math.min(mtext.length, etext.length)

      // maxLen never exceeds either length, so both cuts stay in range, and an empty name yields
      // empty sets.
      val mtextCut = mtext.substring(0, maxLen)
      val etextCut = etext.substring(0, maxLen)
      val mtextSplit = mtextCut.toCharArray.toSet
      val etextSplit = etextCut.toCharArray.toSet
      val diceLeft = new SetMeasures(mtextSplit, etextSplit).diceCorrect

      // A single-argument substring keeps the last maxLen characters, giving the trailing
      // counterpart of the leading cut.
      val mtextCut1 = mtext.substring(mtext.length - maxLen)
      val etextCut1 = etext.substring(etext.length - maxLen)

      val mtextSplit1 = mtextCut1.toCharArray.toSet
      val etextSplit1 = etextCut1.toCharArray.toSet
      val diceRight = new SetMeasures(mtextSplit1, etextSplit1).diceCorrect

      val diceBoth = math.max(diceLeft, diceRight)
      addUnprefixedValueFeature(diceTestAlignedCharacterScore, diceBoth)
      if (diceBoth > diceThreshAlignedCharacter) {
        addUnprefixedValueFeature(diceTestAlignedCharacter, 1.0)
        true
      }
      else {
        addUnprefixedValueFeature(diceTestAlignedCharacter, 0.0)
        false
      }
    }

    /*
     * This feature computes whether the mention could be an
     * acronym of the entity
     */
    def acronymTestFeature(mention: ELQuery, entity: WikipediaEntity): Boolean = {
      // only consider upper case names
      if (!mention.name.forall(_.isUpper)){
        return false
      }

      val mset = mention.name.toCharArray
      val etext = entity.name

      // An empty mention passes the forall check vacuously, so it is rejected here instead.
      if (mset.length > 0) {
        // check if the acronym starts with the entity's first letter
        if (mset(0) == etext(0)) {
          addUnprefixedValueFeature(acroTestFirstLetter, 1.0)
        }

        // The leading space lets the entity's first word count too; "International Business
        // Machines" yields {I, B, M}, which matches the mention "IBM".
        if (mset.toSet.sameElements(
          (" " + etext)
            .sliding(2)
            .filter { case cc => cc(0).isSpaceChar && cc(1).isUpper }
            .map{ case cc => cc(1)}.toSet)) {
          // This is recorded only on a match, with an empty value, and no feature is recorded when
          // the sets differ.
          addUnprefixedFeature(acroTestRandom, "")
          true
        } else {
          false
        }
      } else {
        false
      }
    }

    /*
     * This feature computes whether the mention is a substring of the entity
     * or the other way round
     */
    def substringTestFeature(mention: ELQuery, entity: WikipediaEntity): Boolean = {
      // Lowercasing makes containment case-insensitive; unlike the dice tests, these names are not
      // normalized.
      val mtext = mention.name.toLowerCase
      val etext = entity.name.toLowerCase

      // check if one surface form contains the other
      if (mtext.length > 0 && etext.length > 0) {
        // When both names are non-empty but neither contains the other, no substrTest feature is
        // recorded; 0.0 is written only for an empty name.
        if (etext.contains(mtext) || mtext.contains(etext)) {
          addUnprefixedValueFeature(substrTest, 1.0)
          true
        } else {
          false
        }
      } else {
        addUnprefixedValueFeature(substrTest, 0.0)
        false
      }
    }

    /*
    * Checking whether some surface form feature holds in order
    * to generate the weak alias feature
    * */
    def generateSurfaceLLCFeatures(mention: ELQuery, entity: WikipediaEntity): Unit = {
      // Each test is bound to its own val before the check, so all three run and record their
      // features even when an earlier one passed.
      val diceF = diceTestFeature(mention, entity)
      val acroF = acronymTestFeature(mention, entity)
      val subF = substringTestFeature(mention, entity)
      // The weak-alias flag is 1.0 only when no dice test, no acronym match and no substring match
      // held.
      if (!diceF && !acroF && !subF) {
        addUnprefixedValueFeature(weakAlias, 1.0)
      } else {
        addUnprefixedValueFeature(weakAlias, 0.0)
      }
    }

    private def addUnprefixedFeature(category: String, value: String) =
      addFeature(featurePrefix, category, value)

    private def addUnprefixedValueFeature(category: String, value: Double) =
      addValueFeature(featurePrefix, category, value)
  }

}
