package cc.dornetix.user.dietz.tacco.features.util

import redis.clients.jedis.Jedis

/**
 * A connection to the Redis feature cache on database db; reconnects if the connection was lost.
 */
class RedisFeatureConnection(svr: String, port: Int, timeout: Int, db: Int) {
  private var jedisVar: Jedis = connect()

  private def connect(): Jedis = {
    val j = new Jedis(svr, port, timeout)
    j.select(db)
    j
  }

  def jedis: Jedis = {
    if (!jedisVar.isConnected) {
      jedisVar = connect()
    }
    jedisVar
  }

  def disconnect: Unit = {
    if (jedisVar.isConnected)
      jedisVar.disconnect()
  }
}
