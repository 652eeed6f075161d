package cc.dornetix.user.dietz.tacco.features.util

/**
 * Tf-idf comparison of a mention context with an entity context over the mention's terms (the base
 * map); entity terms that the mention lacks are not counted.
 */
object TfidfUtil {

  case class TfIDfEntry(mCount: Int, eCount: Int, idf: Double) {
    def mWeight: Double = mCount * idf
    def eWeight: Double = eCount * idf
  }

  /** mention term counts, each with the weight that idf gives it */
  def baseBatchMap(terms: Seq[String], idf: Seq[String] => Map[String, Double]): Map[String, TfIDfEntry] = {
    val counts = terms.groupBy(t => t).map { case (t, ts) => (t, ts.length) }
    val idfs = idf(counts.keys.toSeq)
    counts.map { case (t, c) => (t, TfIDfEntry(c, 0, idfs.getOrElse(t, 1.0))) }
  }

  /** adds the entity's counts to the base map's terms */
  def updateBaseMap(terms: Seq[String], base: Map[String, TfIDfEntry]): Map[String, TfIDfEntry] = {
    val counts = terms.filter(base.contains).groupBy(t => t)
    base.map { case (t, e) => (t, e.copy(eCount = e.eCount + counts.get(t).map(_.length).getOrElse(0))) }
  }

  /** dot product of the two tf-idf vectors */
  def computeTfidf(m: Map[String, TfIDfEntry]): Double = m.values.map(e => e.mWeight * e.eWeight).sum

  private def norm2(m: Map[String, TfIDfEntry], w: TfIDfEntry => Double) = m.values.map(e => w(e) * w(e)).sum

  def computeTanimoto(m: Map[String, TfIDfEntry]): Double = {
    val dot = computeTfidf(m)
    val denom = norm2(m, _.mWeight) + norm2(m, _.eWeight) - dot
    if (denom == 0.0) 0.0 else dot / denom
  }

  def computeCosine(m: Map[String, TfIDfEntry]): Double = {
    val denom = math.sqrt(norm2(m, _.mWeight) * norm2(m, _.eWeight))
    if (denom == 0.0) 0.0 else computeTfidf(m) / denom
  }
}
