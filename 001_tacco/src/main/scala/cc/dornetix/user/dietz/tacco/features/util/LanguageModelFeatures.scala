package cc.dornetix.user.dietz.tacco.features.util

import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer

/**
 * Similarities of the unigram language models of two texts (normalized tokens).
 */
object LanguageModelFeatures {

  case class LmSimilarity(cosine: Double, klDivergence: Double, jsDivergence: Double, jaccard: Double)

  def tokens(text: String): Seq[String] = TextNormalizer.normalizeText(text).split(" ").filter(_.nonEmpty)

  /**
   * With smoothing, each term of the joint vocabulary gets add-one (Laplace) counts in the KL and JS
   * divergences, so the KL divergence of a against b stays finite; without it, a term of a that b
   * lacks makes it infinite. The cosine is that of the term frequencies. Texts without tokens give
   * 0.0 for every measure.
   */
  def computeLmSimilarity(textA: String, textB: String, smoothing: Boolean): LmSimilarity = {
    val countsA = tokens(textA).groupBy(t => t).mapValues(_.length.toDouble)
    val countsB = tokens(textB).groupBy(t => t).mapValues(_.length.toDouble)
    val vocab = countsA.keySet ++ countsB.keySet
    if (countsA.isEmpty || countsB.isEmpty) return LmSimilarity(0.0, 0.0, 0.0, 0.0)

    def lm(counts: Map[String, Double], add: Double): Map[String, Double] = {
      val total = counts.values.sum + add * vocab.size
      vocab.map(t => (t, (counts.getOrElse(t, 0.0) + add) / total)).toMap
    }
    val add = if (smoothing) 1.0 else 0.0
    val p = lm(countsA, add)
    val q = lm(countsB, add)
    def kl(x: Map[String, Double], y: Map[String, Double]) =
      vocab.toSeq.filter(t => x(t) > 0.0).map(t => x(t) * math.log(x(t) / y(t))).sum
    val m = vocab.map(t => (t, (p(t) + q(t)) / 2)).toMap

    val (pMl, qMl) = (lm(countsA, 0.0), lm(countsB, 0.0))
    val dot = vocab.toSeq.map(t => pMl(t) * qMl(t)).sum
    val cosine = dot / math.sqrt(pMl.values.map(v => v * v).sum * qMl.values.map(v => v * v).sum)
    val jaccard = 1.0 * (countsA.keySet intersect countsB.keySet).size / vocab.size
    LmSimilarity(cosine, kl(p, q), 0.5 * kl(p, m) + 0.5 * kl(q, m), jaccard)
  }
}
