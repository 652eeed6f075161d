package cc.dornetix.user.dietz.tacco.entitylinking.cand

import cc.dornetix.user.dietz.tacco.data.TacELQuery2
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer.normalizeText

/**
 * Weighs the named entities of a query's document as expansion terms. The alternative names of the
 * query are not expansion terms and get no weight. With pseudo-relevance, the given sentences (those
 * that speak of the query) are the feedback: an entity's weight is the share of them that name it,
 * with one added to both counts.
 */
class PseudoRelevanceNerReweighter {

  /** the normalized sentences of the query's source document */
  def getNormSentences(query: TacELQuery2): Seq[String] =
    query.fullText.split("(?<=[.!?])\\s+|\\n\\s*\\n").toSeq.map(normalizeText).filter(_.nonEmpty)

  private def expansionNers(ners: Seq[String], altNames: Seq[String]): Seq[String] = {
    val normAlt = altNames.map(normalizeText).toSet
    ners.filter(n => !normAlt.contains(normalizeText(n)))
  }

  /** the entities that occur in a sentence that names the query or one of its alternative names */
  def sentenceFilterNers(query: TacELQuery2, ners: Seq[String], altNames: Seq[String], sentences: Seq[String]): Seq[String] = {
    val names = (query.name +: altNames).map(normalizeText).filter(_.nonEmpty)
    val querySentences = sentences.filter(s => names.exists(s.contains(_)))
    ners.filter(n => querySentences.exists(_.contains(normalizeText(n))))
  }

  def buildTrivialReweights(query: TacELQuery2, ners: Seq[String], altNames: Seq[String]): Map[String, Double] =
    expansionNers(ners, altNames).map(n => (n, 1.0)).toMap

  def reweighNersWithPseudorel(query: TacELQuery2, ners: Seq[String], altNames: Seq[String], sentences: Seq[String]): Map[String, Double] =
    expansionNers(ners, altNames).map(n => (n, (1.0 + sentences.count(_.contains(normalizeText(n)))) / (1.0 + sentences.length))).toMap
}
