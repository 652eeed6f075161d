/*
 * Does the same load as ConvertTermCounts but into Redis database 6, as two hashes t and d that
 * each map term to count, so a batch of terms is read with one HMGET. Each read and the disconnect
 * lock the shared connection, so concurrent callers never interleave commands on it.
 */
package cc.dornetix.user.dietz.tacco.features.util

import java.io.File

import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo

import scala.collection.JavaConversions._
import scala.io.Source

object ConvertTermCounts2 {
  val jedis = this.synchronized({
    val j = RedisInfo.connectOnLocal
    j.select(6)
    j
  })

  /**
   * Fields that are missing come back null and become 0; a value that is not numeric throws.
   */
  private def fromInt(arg: String): Int = {
    if(arg == null || arg.length < 1)
      return 0
    Integer.parseInt(arg)
  }

  //db6
  def getTermFreq(terms: Seq[String]) : Map[String, Int] = {
    jedis.synchronized{
      // HMGET returns values in the order of terms, so zip pairs each term with its own count; a
      // repeated term collapses to one map key.
      val counts = jedis.hmget("t", terms:_*)
      terms.zip(counts.map(fromInt)).toMap
    }
  }

  def getDocFreq(terms: Seq[String]): Map[String, Int] = {
    jedis.synchronized{
      val counts = jedis.hmget("d", terms:_*)
      terms.zip(counts.map(fromInt)).toMap
    }
  }

  def disconnect() = {
    jedis.synchronized {
      jedis.disconnect()
    }
  }

  def main(args: Array[String]) {
    val filename: String = ConfInfo.galagoTermCounts
    val conn = RedisInfo.connectOnLocal()
    conn.select(6)
    val source = Source.fromFile(new File(filename))
    try {
      // each line: term \t term frequency \t document frequency
      for (line <- source.getLines()) {
        val chunks = line.split( """\t""")
        val term = chunks(0)
        conn.hset("t", term, chunks(1))
        conn.hset("d", term, chunks(2))
      }
    } finally {
      source.close()
      conn.disconnect()
    }
  }
}
