/*
 * Loads term counts from a tab-separated file into Redis database 5, giving each term a hash with
 * field t for term frequency and field d for document frequency. The getters read these hashes
 * through one connection opened when the object is first used, and main writes with a connection
 * of its own.
 */
package cc.dornetix.user.dietz.tacco.features.util

import java.io.File

import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo

import scala.io.Source

object ConvertTermCounts {
  val jedis = RedisInfo.connectOnLocal
  jedis.select(5)

  def getTermFreq(term: String): Int = {
    // A term that was never loaded gives null and counts as 0.
    Option(jedis.hget(term, "t")).map(_.toInt).getOrElse(0)
  }

  def getDocFreq(term: String): Int = {
    Option(jedis.hget(term, "d")).map(_.toInt).getOrElse(0)
  }

  def disconnect() = {
    jedis.disconnect()
  }

  def main(args: Array[String]) {
    val filename: String = ConfInfo.galagoTermCounts
    val conn = RedisInfo.connectOnLocal()
    conn.select(5)
    val source = Source.fromFile(new File(filename))
    try {
      // each line: term \t term frequency \t document frequency
      for (line <- source.getLines()) {
        // A line with fewer than three tab-separated fields throws at chunks(2) and ends the load;
        // the finally block still closes the file and the connection.
        val chunks = line.split( """\t""")
        val term = chunks(0)
        val hm = new java.util.HashMap[String, String]
        hm.put("t", chunks(1))
        hm.put("d", chunks(2))
        conn.hmset(term, hm)
      }
    } finally {
      source.close()
      conn.disconnect()
    }
  }
}
