/*
 * Holds values behind soft references, so the garbage collector may reclaim them, in a HashMap
 * from key to a SoftValue that keeps its key. Reclaimed references land on the shared queue, which
 * processQueue drains before writes, removals, iteration and size.
 */
package cc.dornetix.user.dietz.tacco.features

import scala.collection.mutable

/**
 * a mutable map with soft references values.
 */
class SoftMap[K, V <: AnyRef] extends mutable.Map[K, V] {
  import scala.ref.{ReferenceQueue, SoftReference}

  /**
   * VALUE CLASS
   */
  class SoftValue[K, +V <: AnyRef](val key: K, value: V, queue: ReferenceQueue[V]) extends SoftReference[V](value, queue)

  /**
   * MAP IMPLEMENTATION
   */
  private val map = new mutable.HashMap[K, SoftValue[K, V]]

  /**
   * Each SoftValue registers here, so a cleared value's key can be removed later.
   */
  private val queue = new ReferenceQueue[V]

  override def +=(kv: (K, V)): this.type = {
    processQueue
    val sv = new SoftValue(kv._1, kv._2, queue)
    map(kv._1) = sv
    this
  }

  /**
   * deletes the entries whose values have already been collected by the garbage-collector.
   */
  @annotation.tailrec
  private def processQueue: Unit = {
    // poll yields None once nothing is pending, ending the recursion.
    queue.poll match {
      case Some(sv: SoftValue[K, V]) =>
        map.remove(sv.key)
        processQueue
      case _ => ()
    }
  }

  override def get(key: K): Option[V] =
    map.get(key) match {
      case Some(sv) =>
        sv.get match {
          case some@Some(v) => some
          // The value was collected but not yet dequeued, so the entry is dropped now.
          case None =>
            map.remove(key)
            None
        }
      case None => None
    }

  override def -=(key: K): this.type = { processQueue; map.remove(key); this }

  override def iterator: Iterator[(K, V)] = {
    processQueue
    // Skips values already cleared but not yet queued.
    map.iterator.collect { case (key, sv) if sv.get.isDefined => (key, sv.get.get) }
  }

  override def empty = new SoftMap[K, V]

  override def size: Int = { processQueue; map.size }
}
