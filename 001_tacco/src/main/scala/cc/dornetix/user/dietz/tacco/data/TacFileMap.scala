package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tackbp.triplestore.RedisWrapping

/**
 * The file of each TAC source document, as tackbp.triplestore.ReadAllTacSource stores it in Redis
 * (DB 1): DOCID -> path below RedisInfo.sourceDir. Looked up per document, on the connection of
 * TacELQuery2.
 */
object TacFileMap {
  object docIdToFilenameMap {
    def get(docId: String): Option[String] = {
      val conn = TacELQuery2.jedisConn
      conn.synchronized(Option(conn.jedis.get(RedisWrapping.keyDocIdLocation(docId))))
    }

    def apply(docId: String): String = get(docId).getOrElse(throw new NoSuchElementException("key not found: " + docId))
  }
}
