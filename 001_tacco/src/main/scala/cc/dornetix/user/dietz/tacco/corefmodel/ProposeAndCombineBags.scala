/*
 * A BagOfWords that can fold in pending bags and export a map.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

trait ProposeAndCombineBags extends BagOfWords {
  def incorporateBags()
  def asHashMap: collection.mutable.HashMap[String,Double]
}
