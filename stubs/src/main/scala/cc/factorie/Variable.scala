// Stand-in for the 2012 factorie API (cc.factorie), written from this project's callers; see README.md.
package cc.factorie

import scala.collection.mutable

trait Variable {
  type Value

  def value: Value
}

/** One recorded change of a variable, which can be undone and redone. */
class Diff(val variable: Variable, undoChange: () => Unit, redoChange: () => Unit) {
  def undo(): Unit = undoChange()

  def redo(): Unit = redoChange()
}

/** The changes made through it, in order. */
class DiffList extends mutable.ArrayBuffer[Diff] {
  def undo(): Unit = reverseIterator.foreach(_.undo())

  def redo(): Unit = foreach(_.redo())

  /** The model's score with these changes minus its score without them; the changes are undone. */
  def scoreAndUndo(model: Model): Double = {
    val variables = map(_.variable).distinct
    val after = model.score(variables)
    undo()
    after - model.score(variables)
  }
}

/** Walks through the settings of a variable; next(d) makes the next one and returns its changes. */
trait SettingIterator {
  def hasNext: Boolean

  def next(d: DiffList): DiffList

  def reset(): Unit

  def newDiffList = new DiffList
}

trait IterableSettings {
  def settings: SettingIterator
}

/** A variable whose value is the pair (src, dst). */
class EdgeVariable[A, B](initialSrc: A, initialDst: B) extends RefVariable[(A, B)]((initialSrc, initialDst)) {
  def src: A = value._1

  def dst: B = value._2

  def set(a: A, b: B)(d: DiffList): Unit = set((a, b))(d)

  def setDst(b: B)(implicit d: DiffList): Unit = set((src, b))(d)
}

class RefVariable[T](initial: T) extends Variable {
  type Value = T
  private var ref = initial

  def value: T = ref

  def set(newValue: T)(d: DiffList): Unit = {
    val old = ref
    ref = newValue
    if (d != null) d += new Diff(this, () => ref = old, () => ref = newValue)
  }
}

class SetVariable[T] extends Variable with Iterable[T] {
  type Value = Iterable[T]
  private val members = mutable.LinkedHashSet[T]()

  def value: Iterable[T] = this

  def iterator: Iterator[T] = members.iterator

  def add(x: T)(d: DiffList): Unit = if (members.add(x) && d != null) d += new Diff(this, () => members -= x, () => members += x)

  def +=(x: T): Unit = add(x)(null)
}

class BooleanVariable(initial: Boolean) extends RefVariable[Boolean](initial) {
  def setCategory(newValue: Boolean)(d: DiffList): Unit = set(newValue)(d)
}

/** A categorical variable with a true value (its target); its settings are the domain's values. */
abstract class LabelVariable[T](targetCategory: T) extends Variable with IterableSettings {
  type Value = CategoricalValue[T]
  private var current = targetCategory

  def domain: CategoricalDomain[T]

  def value: CategoricalValue[T] = domain.value(current)

  def categoryValue: T = current

  def set(newValue: CategoricalValue[T])(d: DiffList): Unit = {
    val old = current
    current = newValue.category
    if (d != null) d += new Diff(this, () => current = old, () => current = newValue.category)
  }

  override def toString: String = getClass.getSimpleName + "(" + categoryValue + ")"

  def setRandomly(): Unit = set(domain.values(random.nextInt(domain.size)))(null)

  object target {
    def categoryValue: T = targetCategory
  }

  def settings: SettingIterator = new SettingIterator {
    private var i = 0

    def hasNext = i < domain.size

    def next(d: DiffList) = {
      val nd = newDiffList
      set(domain.values(i))(nd)
      i += 1
      nd
    }

    def reset(): Unit = i = 0
  }
}

/**
 * A vector over the categories of domain.dimensionDomain. Setting an unknown category of a
 * frozen domain is an error unless skipNonCategories holds.
 */
trait CategoricalVectorVar[T] extends Variable {
  type Value = la.SparseBinaryVector with CategoricalVectorValue[T]
  val vector: Value = new la.SparseBinaryVector with CategoricalVectorValue[T]

  def domain: CategoricalVectorDomain[T]

  def skipNonCategories: Boolean

  def value: Value = vector

  def printName: String = getClass.getName.substring(getClass.getName.lastIndexOf('.') + 1)

  protected def put(category: T, v: Double): Unit = {
    val i = domain.dimensionDomain.index(category)
    if (i >= 0) vector(i) = v
    else if (!skipNonCategories) throw new Error("Category " + category + " not in frozen domain " + domain.filename)
  }
}

trait SparseBinaryCategoricalVectorVar[T] extends CategoricalVectorVar[T]

trait FeatureVectorVariable[T] extends CategoricalVectorVar[T] {
  def update(category: T, v: Double): Unit = put(category, v)
}

trait BinaryFeatureVectorVariable[T] extends CategoricalVectorVar[T] {
  def skipNonCategories = false

  def +=(category: T): Unit = put(category, 1.0)
}
