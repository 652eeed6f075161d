/*
 * Reads TAC knowledge-base entries from Redis, where each entity id has two hashes, metadata and
 * facts, fetched with HGETALL and wrapped in a TacKbEntry. Single lookups reuse one shared
 * connection, which shutdown closes. Bulk lookups open their own local connection and close it
 * when they finish.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loader

import cc.dornetix.user.dietz.tacco.data.JedisConnection
import cc.dornetix.user.dietz.tackbp.triplestore.{RedisInfo, RedisWrapping}

import scala.collection.JavaConversions._

object TacKbLoader {

  val jedisConn = new JedisConnection

  def shutdown() {
    jedisConn.disconnect()
  }

  case class TacKbEntry(meta: Map[String, String], facts: Map[String, String])

  def loadKbEntry(tacEntityId: String): TacKbEntry = {
    val jedis = jedisConn.jedis
    // An id with no hashes stored yields empty maps rather than an error.
    val meta = jedis.hgetAll(RedisWrapping.keyEntityKbMetaH(tacEntityId)).toMap
    val facts = jedis.hgetAll(RedisWrapping.keyEntityKbFactsH(tacEntityId)).toMap
    TacKbEntry(meta, facts)
  }

  def loadAllKbEntries(tacEntityIds: Seq[String]): Map[String, TacKbEntry] = {
    val jedis = RedisInfo.connectOnLocal
    // The connection is closed even if a lookup throws. Duplicate ids collapse into one map entry.
    val result = try tacEntityIds.map(eid => {
      val meta = jedis.hgetAll(RedisWrapping.keyEntityKbMetaH(eid)).toMap
      val facts = jedis.hgetAll(RedisWrapping.keyEntityKbFactsH(eid)).toMap
      eid -> TacKbEntry(meta, facts)
    }) finally jedis.disconnect()
    result.toMap
  }
}
