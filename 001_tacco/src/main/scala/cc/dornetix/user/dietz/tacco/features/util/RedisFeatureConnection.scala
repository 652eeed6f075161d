package cc.dornetix.user.dietz.tacco.features.util

import redis.clients.jedis.Jedis

/**
 * A connection to the Redis feature cache on database db, opened on first use; reconnects if the
 * connection was lost.
 */
class RedisFeatureConnection(svr: String, port: Int, timeout: Int, db: Int) {
  private var jedisVar: Jedis = null

  def jedis: Jedis = {
    if (jedisVar == null || !jedisVar.isConnected) {
      jedisVar = new Jedis(svr, port, timeout)
      jedisVar.select(db)
    }
    jedisVar
  }

  def disconnect: Unit = {
    if (jedisVar != null && jedisVar.isConnected)
      jedisVar.disconnect()
  }
}
