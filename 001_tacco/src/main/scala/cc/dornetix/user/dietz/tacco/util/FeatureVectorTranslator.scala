package cc.dornetix.user.dietz.tacco.util

import cc.factorie.{CategoricalDomain, CategoricalVectorVar}

import scala.collection.mutable.ArrayBuffer

/**
 * Turns factorie feature vectors into dense arrays over a dimension domain, scaled per dimension
 * to [0,1] by the minimum and maximum seen in the translated (training) vectors.
 */
class FeatureVectorTranslator {
  private val raw = ArrayBuffer[Iterable[(Int, Double)]]()
  val labels = ArrayBuffer[Boolean]()
  var normalized = Seq[Array[Double]]()
  private var min = Array[Double]()
  private var max = Array[Double]()

  def translate(dom: CategoricalDomain[String], fv: CategoricalVectorVar[String], label: Boolean): Unit = {
    raw += fv.vector.activeElements.toList
    labels += label
  }

  private def dense(dom: CategoricalDomain[String], elements: Iterable[(Int, Double)]): Array[Double] = {
    val a = new Array[Double](dom.size)
    for ((i, v) <- elements if i < a.length) a(i) = v
    a
  }

  private def scale(a: Array[Double]): Array[Double] =
    a.indices.map(i => if (i < min.length && max(i) > min(i)) (a(i) - min(i)) / (max(i) - min(i)) else 0.0).toArray

  /** Call after all vectors are translated: fixes the scaling and fills normalized. */
  def normalizeVector(dom: CategoricalDomain[String]): Unit = {
    val vectors = raw.map(dense(dom, _))
    min = Array.tabulate(dom.size)(i => if (vectors.isEmpty) 0.0 else vectors.map(_(i)).min)
    max = Array.tabulate(dom.size)(i => if (vectors.isEmpty) 0.0 else vectors.map(_(i)).max)
    normalized = vectors.map(scale)
  }

  def translateVector(dom: CategoricalDomain[String], fv: CategoricalVectorVar[String]): Array[Double] =
    scale(dense(dom, fv.vector.activeElements))
}
