/*
 * Reads serialized co-mention records for one source, adds entity-to-entity features computed from
 * each record's co-mentions, and writes the enriched records to an output directory under the same
 * file names. scan supplies the document identifiers, load turns each into a record, and enrichSCM
 * chains them.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.prep

import java.io.File

import cc.dornetix.user.dietz.tacco.data.{TacELQuery2, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
  * Export and compute features for scm
  *
  */
object NeighborReplaceE2e extends BasicPrep{

  case class DocIdentifier(docId: String, source:String, dir:String)

  /** Retrieve **/

  def load(docidentifier: DocIdentifier): SerialCoMention[TacELQuery2,WikipediaEntity] = {
    // The path joins dir, source and docId with the platform separator and appends ".scm.xml", the
    // same layout scan walks.
    val filename = s"${docidentifier.dir}${File.separator}${docidentifier.source}${File.separator}${docidentifier.docId}.scm.xml"
    comentionSerializer.read(filename)
  }
  /** Scan for scms **/

  def scan(fromPath: String, source:String): Seq[DocIdentifier] = {
    val postfixlen = ".scm.xml".length
    val dir = new File(s"${fromPath}${File.separator}${source}${File.separator}")
    if (dir.exists()) {
      for (filename <- dir.list if filename.endsWith(".scm.xml"))
      yield {
        // Strips the eight-character suffix, so "abc.scm.xml" becomes docId "abc".
        val docid = filename.substring(0, filename.length - postfixlen)
        new DocIdentifier(docid, source, fromPath)
      }
    } else {
      // A missing source directory stops the whole export with an Error instead of yielding an
      // empty sequence.
      throw new Error(s"SCM Directory does not exist:${dir.getName}  generated from ${fromPath}")
    }
  }

  /** Export Sequence **/

  def enrichSCM(fromPath: String, source:String, toPath: String, appendSource:Boolean): Unit = {
    val comentionSerializer = new CoMentionSerializer[TacELQuery2,WikipediaEntity]
    for( scmId <- scan(fromPath, source)){
      val scm = load(scmId)

      //add features
      val e2e = getE2EFeatures(scm.comention)
      // The other fields are carried over unchanged, and only the e2e features are added.
      val newScm = new SerialCoMention[TacELQuery2,WikipediaEntity](scm.docId, scm.source, scm.queryMentions, scm.comention, scm.m2eFeatures, e2e)

      //write to disk
      val writePath = if(appendSource) s"${toPath}${File.separator}${scmId.source}" else toPath
      // Creates the output directory and any missing parents before each write.
      new File(writePath).mkdirs()

      comentionSerializer.write(s"${writePath}${File.separator}${scmId.docId}.scm.xml", newScm)
    }
  }
  def main(args: Array[String]) {
    enrichSCM(ConfInfo.serialComentionPath, "tac", "/home/user/kbbridge/tmp/scmTo", true)
    println("\n\n\n=== done =====\n\n\n")
  }
}
