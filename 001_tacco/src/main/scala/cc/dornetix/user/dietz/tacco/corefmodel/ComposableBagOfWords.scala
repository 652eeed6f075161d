/*
 * Keeps a word-weight bag as a core map plus at most one pending bag to add and one to remove, so
 * a proposed change can be scored before it is committed. Reads such as apply, iterator, size and
 * the dot product combine core, add and remove each time they are called. incorporateBags folds
 * the pending bags into the core and discardBags drops them. The core's squared L2 norm is kept up
 * to date by += and -=, and l2Norm extends it with the pending bags.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import scala.collection.mutable
import collection.mutable.HashMap
import scala.{collection, math}

/**
 * Each initial word adds weight 1.0, so a repeated word counts once per occurrence, while initial
 * bag entries add their own weights.
 */
class ComposableBagOfWords(initialWords: Iterable[String] = null, initialBag:Map[String,Double] = null) extends ProposeAndCombineBags {
  protected val _bag = new HashMap[String,Double]
  protected var addBag: Option[BagOfWords] = None
  protected var removeBag: Option[BagOfWords] = None
  /**
   * Squared L2 norm of _bag alone, maintained by += and -=; pending bags are not part of it.
   */
  protected var _l2Norm2 = 0.0

  if (initialWords != null) initialWords.foreach(w => this.+=(w, 1.0))
  if (initialBag != null) initialBag.filter(_ != null).foreach(tuple => this.+=(tuple._1, tuple._2))

  override def toString = getCombinedBag().toString

  def incorporateBags() = {
    addBag.foreach(this ++= _)
    removeBag.foreach(this --= _)
    addBag = None
    removeBag = None
  }

  def discardBags() = {
    addBag = None
    removeBag = None
  }
  /**
   * Cancels a pending removal of the very same object; otherwise parks the bag as the pending add
   * if that slot is free, or folds it into the core at once.
   */
  def addBag(that: BagOfWords): Unit = {
    if ((removeBag != None) && (removeBag.get eq that))
      removeBag = None
    else if (addBag == None) {
        addBag = Some(that)
    } else {
      this ++= that
    }
    if (this eq that) throw new Exception("Can't add myself.")
  }
  /**
   * Mirror of addBag: it cancels a matching pending add, else fills the remove slot or subtracts
   * straight from the core.
   */
  def removeBag(that: BagOfWords): Unit = {
    if ((addBag != None) && (addBag.get eq that))
      addBag = None
    else if (removeBag == None) {
        removeBag = Some(that)
    } else
      this --= that
  }
  def asHashMap: collection.mutable.HashMap[String,Double] = getCombinedBag()
  protected def getCombinedBag(): collection.mutable.HashMap[String,Double] = {
    val combined = new mutable.HashMap[String, Double]

    _bag.iterator.filter(_ != null).foreach(tuple  => combined(tuple._1) = combined.getOrElse(tuple._1, 0.0) + tuple._2)
    addBag.foreach(bag => bag.iterator.filter(_ != null).foreach(tuple => combined(tuple._1) = combined.getOrElse(tuple._1, 0.0) + tuple._2))
    removeBag.foreach(bag => bag.iterator.filter(_ != null).foreach(tuple => combined(tuple._1) = combined.getOrElse(tuple._1, 0.0) - tuple._2))
    val result = new collection.mutable.HashMap[String,Double]
    // Zero sums are dropped, e.g. core {a:2} with a pending remove {a:2} gives an empty map.
    result ++= combined.filter(tuple => tuple._2 != 0.0)
    result
  }
  def size = getCombinedBag().size
  def iterator = getCombinedBag().iterator
  def apply(s:String): Double = {
    var result = _bag.getOrElse(s, 0.0)
    addBag.foreach(result += _.apply(s))
    removeBag.foreach(result -= _.apply(s))
    result
  }

  /**
   * Looks only at the core, not at pending bags.
   */
  def contains(s: String): Boolean = _bag.contains(s)

  /**
   * Expands (core + add - remove)·that term by term.
   */
  def *(that:BagOfWords): Double = {
    var result = 0.0
    _bag.iterator.filter(_ != null).foreach(tuple => result += tuple._2 * that.apply(tuple._1))
    addBag.foreach(result += _ * that)
    removeBag.foreach(result -= _ * that)
    result
  }
  protected def timesCore(that:BagOfWords): Double = {
    var result = 0.0
    _bag.iterator.filter(_ != null).foreach(tuple => result += tuple._2 * that.apply(tuple._1))
    result
  }
  protected def timesCore(that:Option[BagOfWords]): Double = {
    if (that == None) 0.0
    else timesCore(that.get)
  }

  def +=(s: String, w: Double = 1.0): Unit = {
    // (v+w)^2 - v^2 = w^2 + 2vw; e.g. v=3, w=1 adds 7, taking 9 to 16.
    _l2Norm2 += (w*w + 2 * _bag.getOrElse(s, 0.0) * w)
    // An entry that lands exactly on zero is removed rather than stored.
    if (_bag.getOrElse(s, 0.0) == -w)
      _bag.remove(s)
    else
      _bag(s) = _bag.getOrElse(s, 0.0) + w
  }
  def -=(s: String, w: Double = 1.0): Unit = {
    // (v-w)^2 - v^2 = w^2 - 2vw; e.g. v=3, w=1 adds -5, taking 9 to 4.
    _l2Norm2 += (w*w - 2 * _bag.getOrElse(s, 0.0) * w)
    if (_bag.getOrElse(s, 0.0) == w)
      _bag.remove(s)
    else
      _bag(s) = _bag.getOrElse(s, 0.0) - w
  }
  // |core + add - remove|^2 expanded from the cached core norm and the pending bags
  override def l2Norm = {
    var result = _l2Norm2
    if ((addBag != None) && (this eq addBag.get)) throw new Exception("Cannot add myself.")
    val addL2Norm2 = getOptionBagL2Norm2(addBag)
    val removeL2Norm2 = getOptionBagL2Norm2(removeBag)
    // |c|^2+|a|^2+|r|^2+2(c·a-c·r-a·r); e.g. core {x:1}, add {x:2}: 1+4+2·2 = 9, norm 3.
    result += addL2Norm2 + removeL2Norm2 + 2*(timesCore(addBag) - timesCore(removeBag) - mult(addBag, removeBag))
    math.sqrt(result)
  }
  def getOptionBagL2Norm2(bag: Option[BagOfWords]): Double = {
    if(bag == None)
      0.0
    else
       bag.get.l2Norm * bag.get.l2Norm
  }

  def *(that:Option[BagOfWords]): Double = {
    // Dot product of the pending bag with this bag's combined contents.
    if(that == None) 0.0
    else that.get * this
  }
  def mult(b1: Option[BagOfWords], b2: Option[BagOfWords]): Double = {
    if(b1 == None || b2 == None) 0.0
    else b1.get * b2.get
  }
  /**
   * Computes the same norm directly from the combined map, without the cached core value.
   */
  def l2NormBruteForce(): Double = {
    var result = 0.0
    val combined = getCombinedBag()
    combined.filter(_ != null).foreach(tuple => result += tuple._2 * tuple._2)
    math.sqrt(result)
  }
}
