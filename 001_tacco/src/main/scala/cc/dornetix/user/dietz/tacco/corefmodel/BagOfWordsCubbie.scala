/*
 * Saves a BagOfWords as two parallel list slots and rebuilds a word-to-weight map from them.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import cc.factorie._
import scala.collection.mutable
import util.Cubbie

class BagOfWordsCubbie extends Cubbie{
  val words = new StringListSlot("words")
  val weights = new DoubleListSlot("weights")
  def store(bag: BagOfWords): BagOfWordsCubbie = {
    words := bag.iterator.map(tuple => tuple._1).toSeq
    weights := bag.iterator.map(tuple => tuple._2).toSeq
    this
  }

  def fetch(): mutable.HashMap[String, Double] = {
    val result = new mutable.HashMap[String, Double]
    val wordSeq = words.value
    val weightSeq = weights.value
    // Pairs by index, so weights must be at least as long as words, and a repeated word keeps its
    // last weight.
    for(i <- 0 until wordSeq.size)
      result += wordSeq(i) -> weightSeq(i)

    result
  }
}
