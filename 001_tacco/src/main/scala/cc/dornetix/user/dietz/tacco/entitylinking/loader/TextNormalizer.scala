package cc.dornetix.user.dietz.tacco.entitylinking.loader

import edu.umass.ciir.models.StopWordList

object TextNormalizer {
  // lower-cases, turns everything but letters and digits into spaces and collapses runs of spaces
  def normalizeText(name: String): String = {
    val lower = name.toLowerCase
    val symbolsToSpace = lower.replaceAll("\\s", " ").replaceAll("[^a-z01-9 ]", " ")
    // For example, "AT&T, Inc." becomes "at t inc"; accented letters also turn into spaces.
    val zappedSpaces = symbolsToSpace.split(" ").filter(s => !s.isEmpty).mkString(" ")
    zappedSpaces.trim
  }

  /**
   * The words of the normalized text, stopwords left out.
   */
  def contextPlainFromString(text: String): Seq[String] =
    normalizeText(text).split(" ").filter(t => t.nonEmpty && !StopWordList.isStopWord(t)).toSeq
}
