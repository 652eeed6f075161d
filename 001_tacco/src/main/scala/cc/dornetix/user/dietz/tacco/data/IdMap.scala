package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisWrapping._

import scala.collection.JavaConverters._

/**
 * Maps between the ids of the TAC KB, their names and their Wikipedia titles, read once from the
 * KB meta data in Redis (DB 1, as tackbp.triplestore.ReadTacKb stores it).
 */
object IdMap {
  // tac id -> (wiki title, name)
  private lazy val kbMeta: Map[String, (String, String)] = {
    val jedis = RedisInfo.connectOnLocal
    val ids = jedis.smembers(ENTITY_IDS_S).asScala.toSeq
    val pipe = jedis.pipelined()
    val responses = ids.map(id => id -> pipe.hmget(keyEntityKbMetaH(id), KB_META_WIKI_TITLE, KB_META_NAME))
    pipe.sync()
    jedis.disconnect()
    responses.map { case (id, r) => id -> (r.get.get(0), r.get.get(1)) }.toMap
  }

  lazy val tacId2WikiTitleMap: Map[String, String] = kbMeta.collect { case (id, (title, _)) if title != null => id -> title }

  lazy val tacId2TacTitleMap: Map[String, String] = kbMeta.collect { case (id, (_, name)) if name != null => id -> name }

  /**
   * A title that several KB entries share gives their ids, sorted and comma separated.
   */
  lazy val wikiTitle2TacIdMap: Map[String, String] =
    tacId2WikiTitleMap.groupBy(_._2).map { case (title, ids) => title -> ids.keys.toSeq.sorted.mkString(",") }
}
