/*
 * Reads the mock file corefmock.txt from the working directory, one entity per line. Any line that
 * does not start with "createEntity(name" is skipped. Each kept line is parsed by finding its
 * quote, "Seq(" and closing markers, which gives a name, a kbEntry, a candidate list and a bag of
 * words. These are passed to fun, and the results come back in file order. The source is closed in
 * a finally block, even when a parse fails.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.corefel

import scala.collection.mutable
import scala.io.Source

object MockDataLoader {
  def mockData[A](fun: (String, String, Seq[String], Seq[String]) => A) : Seq[A] = {
    val mentions = new mutable.ListBuffer[A]
    // strips the outer quotes and splits a quoted, comma separated list
    def str2seq (rawStr : String) : Seq[String] = {
      // an empty list has no quotes to strip
      if (rawStr.isEmpty) return Seq()
      // Drops the first and last quote, so "\"a\", \"b\"" becomes a\", \"b, and the split then
      // gives a and b.
      val mid = rawStr.substring(1,rawStr.length-1)
      mid.split("\", \"")
    }
    val source = Source.fromFile("corefmock.txt")
    try source.getLines().foreach(line => {
      if (line.startsWith("createEntity(name")) {
      val nameOff = line.indexOf("\"")+1
      assert(nameOff>0)
      val nameEnd = line.indexOf("\"",nameOff)
      assert(nameEnd>0)
      val name = line.substring(nameOff,nameEnd)

      // The offset points just past the kbEntry marker, at the first character of its value.
      val kbOff = line.indexOf(", kbEntry=\"",nameEnd+1)+", kbEntry=\"".length
      assert(kbOff>0)
      val kbEnd = line.indexOf("\"",kbOff)
      assert(kbEnd>0)
      val kbEntry = line.substring(kbOff,kbEnd)

      val candOff = line.indexOf("Seq(",kbEnd)+"Seq(".length
      assert(candOff>0)
      // The candidate list ends where the bow field begins.
      val candEnd = line.indexOf("), bow=",candOff)
      assert(candEnd>0)
      val candRaw = line.substring(candOff,candEnd)
      val cands = str2seq(candRaw)

      val bowOff = line.indexOf("Seq(",candEnd)+"Seq(".length
      assert(bowOff>0)
      // "))" closes both the bag-of-words Seq and the createEntity call.
      val bowEnd = line.indexOf("))",bowOff)
      assert(bowEnd>0)
      val bowRaw = line.substring(bowOff,bowEnd)
      val bow = str2seq(bowRaw)
      createEntity(name,kbEntry,cands,bow)
      }
    }) finally source.close()
    def createEntity(name: String, kbEntry: String, candidates: Seq[String], bow: Seq[String]) = {
      // Appending keeps the results in the order of the lines in the file.
      mentions += fun(name,kbEntry,candidates,bow)
    }
    mentions
  }
}
