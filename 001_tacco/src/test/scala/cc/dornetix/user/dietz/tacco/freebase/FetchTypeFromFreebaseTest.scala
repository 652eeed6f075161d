package cc.dornetix.user.dietz.tacco.freebase

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

import cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.encode
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo
import org.junit.Assert._
import org.junit.Test

class FetchTypeFromFreebaseTest {
  // a record of FbRedisBasics.readDestValue: per field a flag byte, then the length and the bytes
  def record(dest: String, value: String): Array[Byte] = {
    def field(s: String) = if (s == null) Array[Byte](0) else Array[Byte](1) ++ ByteBuffer.allocate(8).putLong(s.getBytes.length).array ++ s.getBytes
    field(dest) ++ field(value)
  }

  @Test def printsNamesAndTypes(): Unit = {
    val jedis = RedisInfo.connectOnLocal
    jedis.select(0)
    jedis.del("/type/object/type")
    jedis.sadd("/type/object/type", "/m/0157m")
    jedis.del(encode("/m/0157m", "/type/object/type"), encode("/m/0157m", "/type/object/name"))
    jedis.sadd(encode("/m/0157m", "/type/object/type"), record("/people/person", null))
    jedis.sadd(encode("/m/0157m", "/type/object/name"), record("/lang/en", "Bill Clinton"), record("/lang/de", "Bill Clinton (de)"))
    jedis.disconnect()
    val out = new ByteArrayOutputStream
    Console.withOut(out)(FetchTypeFromFreebase.main(Array()))
    val lines = out.toString.split("\n").toSeq
    assertEquals(100, lines.size)
    assertEquals(Set("/m/0157m:(bill clinton) = /people/person"), lines.toSet)
  }
}
