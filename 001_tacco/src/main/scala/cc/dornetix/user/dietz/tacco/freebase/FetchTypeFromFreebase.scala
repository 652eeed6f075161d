/*
 * Looks up names and types of entities in a Freebase store kept in Redis. The Jedis connection is
 * opened and pointed at the database SELECT_ID_FB when the class is constructed. Each lookup reads
 * the set stored under encode(src, property) and decodes its members with readDestValue. main
 * samples 100 entities, prints their names and types, and only then disconnects, because every
 * call shares the one connection.
 */
package cc.dornetix.user.dietz.tacco.freebase

import cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics
import cc.dornetix.user.dietz.tackbp.triplestore.{RedisInfo, RedisWrapping}
import cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics._
import RedisInfo._
import RedisWrapping.normalizeName

import scala.collection.JavaConversions._
import scala.collection.mutable.ListBuffer

class FetchTypeFromFreebase {
  val jedis = connectOnLocal()

  // This must run before any lookup, since smembers reads from whichever database is selected.
  jedis.select(SELECT_ID_FB)

  def getNameForFbid(src: String): Seq[String] = {
    val property = "/type/object/name"
    val namesBj = jedis.smembers(encode(src, property))
    val namesB = scala.collection.JavaConversions.asScalaSet(namesBj).toSeq
    var res = new ListBuffer[String]
    namesB.foreach { nameB =>
      val name = readDestValue(nameB)
      // Only values tagged "/lang/en" are kept; all others fall into the empty default case, so an
      // entity with no English name yields an empty sequence.
      name.dest match {
        case "/lang/en" => {
          val fullname = name.value
          val normName = normalizeName(fullname)
          res += normName
        }
        case default => {
        }
      }
    }
    res
  }

  def getTypeForSrc(src: String): Seq[String] = {
    val property = "/type/object/type"
    val destinations = jedis.smembers(encode(src, property))
    var foundItems = new ListBuffer[String]
    // Keeps only the dest part of each decoded member, so each result is a type id.
    destinations.map { dest =>
      val dv = FbRedisBasics.readDestValue(dest)
      foundItems += dv.dest
    }
    foundItems
  }

  def disconnect(): Unit = {
    jedis.disconnect()
  }
}

object FetchTypeFromFreebase {
  def main(args: Array[String]) {
    val fbt = new FetchTypeFromFreebase
    (1 to 100).foreach { itr =>
      {
        // Picks a random member of the set stored under the key "/type/object/type" and treats it
        // as an entity id.
        val src = fbt.jedis.srandmember("/type/object/type")
        val types = fbt.getTypeForSrc(src)
        val names = fbt.getNameForFbid(src)
        println(src + ":" + names.mkString("(", ", ", ")") + " = " + types.mkString(", "))
      }
    }
    fbt.disconnect()
  }
}
