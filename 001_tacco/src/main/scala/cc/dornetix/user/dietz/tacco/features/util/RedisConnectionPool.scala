package cc.dornetix.user.dietz.tacco.features.util

import java.util.concurrent.LinkedBlockingQueue

/**
 * A fixed pool of size connections to the Redis feature cache. Every fetchRedis needs a matching
 * releaseRedis, or later callers wait.
 */
class RedisConnectionPool(svr: String, port: Int, timeout: Int, db: Int, size: Int) {
  private val all = Seq.fill(size)(new RedisFeatureConnection(svr, port, timeout, db))
  private val queue = new LinkedBlockingQueue[RedisFeatureConnection]()
  all.foreach(c => queue.put(c))

  def fetchRedis(): RedisFeatureConnection = queue.take()

  def releaseRedis(conn: RedisFeatureConnection): Unit = queue.put(conn)

  def disconnect: Unit = all.foreach(_.disconnect)
}
