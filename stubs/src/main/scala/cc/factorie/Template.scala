// Stand-in for the 2012 factorie API (cc.factorie), written from this project's callers; see README.md.
package cc.factorie

import java.io._
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import scala.io.Source
import scala.reflect.ClassTag

/** A template applied to some variables; equal when template and variables are the same. */
trait Factor {
  def template: Template

  def variables: Seq[Variable]

  def score: Double

  /** The statistics vector, for templates whose score is a dot product with their weights. */
  def statistics: la.Vector

  override def equals(other: Any): Boolean = other match {
    case f: Factor => (f.template eq template) && f.variables == variables
    case _ => false
  }

  override def hashCode: Int = variables.hashCode
}

/** Makes the factors that touch a variable (unroll), and scores their values. */
trait Template {
  type Values

  def factors(v: Variable): Iterable[Factor]

  def scoreValues(v: Values): Double

  def statisticsVector(v: Values): la.Vector = null

  implicit def factorToIterable[F <: Factor](f: F): Iterable[F] = Seq(f)

  /** The factors that unroll makes from v, if v is an N. */
  protected def unrolled[N](v: Variable, m: ClassTag[N])(unroll: N => Iterable[Factor]): Iterable[Factor] = v match {
    case m(x) => unroll(x)
    case _ => Nil
  }
}

abstract class Template1[N1 <: Variable](implicit m1: ClassTag[N1]) extends Template {
  type Values = Tuple1[N1#Value]

  case class Factor(_1: N1) extends cc.factorie.Factor {
    def template = Template1.this

    def variables = Seq(_1)

    def values: Values = Tuple1(_1.value)

    def score = factorScore(this)

    def statistics = statisticsVector(values)
  }

  def factorScore(f: Factor): Double = scoreValues(f.values)

  def unroll1(v: N1): Iterable[Factor] = Factor(v)

  def factors(v: Variable): Iterable[cc.factorie.Factor] = unrolled(v, m1)(unroll1)
}

abstract class Template2[N1 <: Variable, N2 <: Variable](implicit m1: ClassTag[N1], m2: ClassTag[N2]) extends Template {
  type Values = (N1#Value, N2#Value)
  type FactorType = Factor

  case class Factor(_1: N1, _2: N2) extends cc.factorie.Factor {
    def template = Template2.this

    def variables = Seq(_1, _2)

    def values: Values = (_1.value, _2.value)

    def score = scoreValues(values)

    def statistics = statisticsVector(values)
  }

  def unroll1(v: N1): Iterable[Factor]

  def unroll2(v: N2): Iterable[Factor]

  def factors(v: Variable): Iterable[cc.factorie.Factor] = unrolled(v, m1)(unroll1) ++ unrolled(v, m2)(unroll2)
}

abstract class Template4[N1 <: Variable, N2 <: Variable, N3 <: Variable, N4 <: Variable](implicit m1: ClassTag[N1], m2: ClassTag[N2], m3: ClassTag[N3], m4: ClassTag[N4]) extends Template {
  type Values = (N1#Value, N2#Value, N3#Value, N4#Value)
  type FactorType = Factor

  case class Factor(_1: N1, _2: N2, _3: N3, _4: N4) extends cc.factorie.Factor {
    def template = Template4.this

    def variables = Seq(_1, _2, _3, _4)

    def values: Values = (_1.value, _2.value, _3.value, _4.value)

    def score = scoreValues(values)

    def statistics = statisticsVector(values)
  }

  def unroll1(v: N1): Iterable[Factor]

  def unroll2(v: N2): Iterable[Factor]

  def unroll3(v: N3): Iterable[Factor]

  def unroll4(v: N4): Iterable[Factor]

  def factors(v: Variable): Iterable[cc.factorie.Factor] =
    unrolled(v, m1)(unroll1) ++ unrolled(v, m2)(unroll2) ++ unrolled(v, m3)(unroll3) ++ unrolled(v, m4)(unroll4)
}

/** Factors scored by the subclass's score(Stat), where Stat holds their variables' values. */
trait TemplateWithStatistics extends Template {
  type Stat = Values

  def score(s: Stat): Double

  def scoreValues(v: Values): Double = score(v)
}

abstract class TemplateWithStatistics2[N1 <: Variable : ClassTag, N2 <: Variable : ClassTag] extends Template2[N1, N2] with TemplateWithStatistics

abstract class TemplateWithStatistics4[N1 <: Variable : ClassTag, N2 <: Variable : ClassTag, N3 <: Variable : ClassTag, N4 <: Variable : ClassTag] extends Template4[N1, N2, N3, N4] with TemplateWithStatistics

/** Scores 1 for a label at its target value, else 0. */
class HammingLossTemplate[V <: LabelVariable[_] : ClassTag] extends Template1[V] {
  override def factorScore(f: Factor): Double = if (f._1.categoryValue == f._1.target.categoryValue) 1.0 else 0.0

  def scoreValues(v: Values): Double = throw new UnsupportedOperationException
}

/**
 * A template that scores a factor by its statistics vector dotted with weights. The first read of
 * weights freezes the dimension domains of statisticsDomains, which give the weights' size.
 */
trait DotFamily extends Template {
  def statisticsDomains: Seq[CategoricalVectorDomain[_]] = Nil

  protected def filename: String = getClass.getName

  lazy val weights: la.DenseVector = {
    statisticsDomains.foreach(_.dimensionDomain.freeze())
    new la.DenseVector(if (statisticsDomains.isEmpty) 0 else statisticsDomains.map(_.dimensionDomain.size).product)
  }

  def scoreValues(v: Values): Double = weights.dot(statisticsVector(v))

  /** Writes the domains and weights to dir, each file only if it does not exist yet. */
  def save(dir: String, gzip: Boolean): Unit = {
    val w = weights.toSeq
    for (d <- statisticsDomains)
      write(new File(dir, d.filename), gzip, ("#frozen = " + d.dimensionDomain.frozen) +: d.dimensionDomain.categoryValues.map(String.valueOf))
    write(new File(dir, filename), gzip, w.map(_.toString))
  }

  /** Reads the domains that are still empty, then the weights if all weights are still 0. */
  def load(dir: String, gzip: Boolean): Unit = {
    for (d <- statisticsDomains; f = new File(dir, d.filename); if d.dimensionDomain.size == 0 && f.exists) {
      val lines = read(f, gzip)
      d.dimensionDomain.indexAll(lines.tail)
      if (lines.head.endsWith("true")) d.dimensionDomain.freeze()
    }
    if (weights.toSeq.forall(_ == 0.0))
      read(new File(dir, filename), gzip).zipWithIndex.foreach { case (w, i) => weights(i) = w.toDouble }
  }

  private def write(f: File, gzip: Boolean, lines: Seq[String]): Unit = if (!f.exists) {
    val out = new FileOutputStream(f)
    val w = new PrintWriter(new OutputStreamWriter(if (gzip) new GZIPOutputStream(out) else out, "UTF-8"))
    try lines.foreach(w.println) finally w.close()
  }

  private def read(f: File, gzip: Boolean): Seq[String] = {
    val in = new FileInputStream(f)
    val s = Source.fromInputStream(if (gzip) new GZIPInputStream(in) else in, "UTF-8")
    try s.getLines().toList finally s.close()
  }
}

/** Mixed into Template1/Template2: the subclass gives statistics(values) as a Stat of one vector. */
trait DotStatistics1[S <: la.Vector] extends DotFamily {
  case class Stat(_1: S)

  def statistics(v: Values): Stat

  override def statisticsVector(v: Values): la.Vector = statistics(v)._1
}

/** Factors of one variable whose value is a vector (as a label's one-hot value). */
abstract class TemplateWithDotStatistics1[N1 <: Variable : ClassTag] extends Template1[N1] with DotFamily {
  override def statisticsVector(v: Values): la.Vector = v._1.asInstanceOf[la.Vector]
}

/** Factors of two vector-valued variables; the statistics are the outer product of their values. */
abstract class TemplateWithDotStatistics2[N1 <: Variable : ClassTag, N2 <: Variable : ClassTag] extends Template2[N1, N2] with DotFamily {
  private def size2 = {
    weights
    statisticsDomains(1).dimensionDomain.size
  }

  def weight(i: Int, j: Int): Double = weights(i * size2 + j)

  override def statisticsVector(v: Values): la.Vector = {
    val n = size2
    val product = new la.SparseBinaryVector
    for ((i, x) <- v._1.asInstanceOf[la.Vector].activeElements; (j, y) <- v._2.asInstanceOf[la.Vector].activeElements)
      product(i * n + j) = x * y
    product
  }
}

trait Model {
  def templates: Seq[Template]

  /** The distinct factors that touch the variables. */
  def factors(variables: Iterable[Variable]): Seq[Factor] = variables.toSeq.flatMap(v => templates.flatMap(_.factors(v))).distinct

  def score(variables: Iterable[Variable]): Double = factors(variables).map(_.score).sum

  def aveScore(variables: Iterable[Variable]): Double = score(variables) / variables.size
}

class TemplateModel(ts: Template*) extends Model {
  val templates: Seq[Template] = ts
}
