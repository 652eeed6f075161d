/*
 * Caches one generator result per key, computing it on a key's first lookup.
 */
package cc.dornetix.user.dietz.tacco.features

class MemoMap[K, V <: AnyRef](val generator: K => V) {
  val map = new scala.collection.mutable.HashMap[K, V]

  def getOrCreate(key: K): V = {
    map.getOrElseUpdate(key, generator(key))
  }
}
