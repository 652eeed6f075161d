/*
 * Lends out two English-language JWPL Wikipedia connections from a blocking queue; callers take
 * one with fetchWiki and hand it back with releaseWiki.
 */
package cc.dornetix.user.dietz.tacco.data

import de.tudarmstadt.ukp.wikipedia.api.{DatabaseConfiguration, Wikipedia}
import java.util.concurrent.LinkedBlockingQueue
import de.tudarmstadt.ukp.wikipedia.api.WikiConstants.Language

object JwplConnectionPool {


  def getWikiConnection(): Wikipedia = {
    val dbConfig = new DatabaseConfiguration()
    dbConfig.setHost("localhost")
    dbConfig.setDatabase("jwpl")
    dbConfig.setUser("root")
    dbConfig.setPassword("<password>")
    dbConfig.setLanguage(Language.english)
    val wiki = new Wikipedia(dbConfig)
    println("created wiki")
    wiki
  }

  /**
   * Two connections are opened when the object first initializes, so this pool never holds more
   * than two.
   */
  val queue = new LinkedBlockingQueue[Wikipedia]()
  queue.add(getWikiConnection())
  queue.add(getWikiConnection())

  /**
   * Blocks while both connections are out; a caller that never releases leaves later callers
   * waiting forever.
   */
  def fetchWiki() = {
    queue.take()
  }

  def releaseWiki(conn: Wikipedia) = {
    queue.put(conn)
  }
}
