/*
 * Loads the stored co-mention instances for all test and training queries and rewrites each one
 * with an empty CoMentions, keeping its document id, source, query mentions and both feature sets,
 * as a separate "_skinny" XML file.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.File

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.CoMentions
import cc.dornetix.user.dietz.tacco.entitylinking.prep.{CoMentionSerializer, SerialCoMention}
import cc.dornetix.user.dietz.tacco.util.ConfInfo

object ComentionFileRewriter {
  def pruneScm() = {
    val comentionSerializer = new CoMentionSerializer[TacELQuery, WikipediaEntity]
    val fromPath = ConfInfo.serialComentionPath

    val queries = SimpleRankUtil.selectTestQueries ++ SimpleRankUtil.selectTrainingQueries
    val instances: Seq[SerialCoMention[TacELQuery, WikipediaEntity]] = SimpleRankUtil.loadXmlDataForQuerySet(queries)

    // rewrite each co-mention with an empty set of co-mentions
    instances.foreach(scm => {
      val newScm = new SerialCoMention[TacELQuery, WikipediaEntity](
        scm.docId,
        scm.source,
        scm.queryMentions,
        new CoMentions(),
        scm.m2eFeatures,
        scm.e2eFeatures
      )
      // The configured path is joined to source with no separator, so it must end with one; files
      // land in <path><source>/<docId>/.
      val dirname = ConfInfo.serialComentionPath + scm.source + File.separator + scm.docId
      // head throws on an instance with no query mentions; the first mention's query id names the
      // file.
      val filename = dirname + File.separator + scm.queryMentions.head.data.asInstanceOf[TacELQuery].queryId + "_skinny.scm.xml"
      new File(ConfInfo.serialComentionPath + scm.source + File.separator + scm.docId).mkdirs()
      println("Writing new file: " + filename)
      comentionSerializer.write(
        filename,
        newScm
      )
    })
  }

  def main(args: Array[String]) {
    pruneScm()
  }
}
