// Stand-in for the 2012 factorie API (cc.factorie), written from this project's callers; see README.md.
package cc.factorie

import scala.collection.mutable

/** A category with its index in its domain; as a vector it is the one-hot vector at that index. */
class CategoricalValue[T](val category: T, val intValue: Int) extends la.Vector {
  def activeElements: Iterable[(Int, Double)] = Seq(intValue -> 1.0)
}

/** The value of a vector variable over a categorical dimension domain. */
trait CategoricalVectorValue[T] extends la.Vector

/** The domain of vectors whose dimensions are the categories of dimensionDomain. */
trait CategoricalVectorDomain[T] {
  lazy val dimensionDomain: CategoricalDomain[T] = new CategoricalDomain[T]

  /** The name of this domain's file when a template's weights are saved. */
  def filename: String = getClass.getName
}

/**
 * Categories numbered in the order they are first indexed. Once frozen, unknown categories get
 * index -1 instead of a new one. It is also the vector domain over itself.
 */
class CategoricalDomain[T] extends CategoricalVectorDomain[T] {
  override lazy val dimensionDomain: CategoricalDomain[T] = this
  private val byCategory = mutable.HashMap[T, CategoricalValue[T]]()
  private val byIndex = mutable.ArrayBuffer[CategoricalValue[T]]()
  private var isFrozen = false

  def frozen: Boolean = isFrozen

  def freeze(): Unit = isFrozen = true

  def size: Int = byIndex.size

  def index(category: T): Int = synchronized {
    byCategory.get(category) match {
      case Some(v) => v.intValue
      case None if isFrozen => -1
      case None =>
        val v = new CategoricalValue(category, byIndex.size)
        byCategory(category) = v
        byIndex += v
        v.intValue
    }
  }

  def value(category: T): CategoricalValue[T] = byIndex(index(category))

  def values: Seq[CategoricalValue[T]] = byIndex

  def categoryValues: Seq[T] = byIndex.map(_.category)

  def getCategory(i: Int): T = byIndex(i).category

  private[factorie] def indexAll(categories: Seq[String]): Unit = categories.foreach(c => index(c.asInstanceOf[T]))
}

object BooleanDomain extends CategoricalDomain[Boolean] {
  override def filename = "BooleanDomain"
  val falseValue = value(false)
  val trueValue = value(true)
  freeze()
}
