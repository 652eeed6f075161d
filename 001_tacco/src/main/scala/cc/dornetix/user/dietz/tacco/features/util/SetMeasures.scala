package cc.dornetix.user.dietz.tacco.features.util

/**
 * Overlap measures of two sets. Two empty sets give 0.0 for the ratios.
 */
class SetMeasures[A](a: Set[A], b: Set[A]) {
  val intersect: Int = a.intersect(b).size
  /** elements in only one of the sets */
  val missNum: Int = a.size + b.size - 2 * intersect
  private val sizes = a.size + b.size
  /** |a∩b| / (|a|+|b|), at most 0.5 */
  val dice: Double = if (sizes == 0) 0.0 else 1.0 * intersect / sizes
  /** 2|a∩b| / (|a|+|b|), in [0,1] */
  val diceCorrect: Double = 2 * dice
  val jaccard: Double = if (sizes == 0) 0.0 else 1.0 * intersect / (sizes - intersect)
}
