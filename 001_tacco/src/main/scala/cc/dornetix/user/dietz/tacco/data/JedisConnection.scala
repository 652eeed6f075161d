/*
 * Holds one Redis client from RedisInfo.connectOnLocal and replaces it on access if it has lost
 * its connection; disconnect closes it only while it is still connected.
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import redis.clients.jedis.Jedis

class JedisConnection {

  var jedisVar: Jedis = RedisInfo.connectOnLocal

  // reconnects if the connection was lost
  def jedis = {
    if (!jedisVar.isConnected()) {
      jedisVar = RedisInfo.connectOnLocal
    }
    jedisVar
  }
  def disconnect(): Unit = {
    if (jedisVar.isConnected)
      jedisVar.disconnect()
  }
}
