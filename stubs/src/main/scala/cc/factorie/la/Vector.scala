// Stand-in for the 2012 factorie API (cc.factorie.la), written from this project's callers; see README.md.
package cc.factorie.la

import scala.collection.mutable

/** A vector given by its non-zero elements (index, value). */
trait Vector {
  def activeElements: Iterable[(Int, Double)]
}

/** Sparse vector of feature values: 1.0 for a binary feature, the value for a real-valued one. */
class SparseBinaryVector extends Vector {
  private val elements = mutable.LinkedHashMap[Int, Double]()

  def activeElements: Iterable[(Int, Double)] = elements

  def activeDomain: Iterable[Int] = elements.keys

  def apply(i: Int): Double = elements.getOrElse(i, 0.0)

  def update(i: Int, v: Double): Unit = elements(i) = v
}

/** Dense weight vector; reads past its end give 0 and writes there extend it. */
class DenseVector(size: Int) {
  private var a = new Array[Double](size)

  def apply(i: Int): Double = if (i < a.length) a(i) else 0.0

  def update(i: Int, v: Double): Unit = {
    if (i >= a.length) a = java.util.Arrays.copyOf(a, i + 1)
    a(i) = v
  }

  def increment(i: Int, v: Double): Unit = update(i, apply(i) + v)

  def toSeq: Seq[Double] = a.toSeq

  def exists(p: Double => Boolean): Boolean = a.exists(p)

  def dot(v: Vector): Double = v.activeElements.map { case (i, x) => apply(i) * x }.sum
}
