/*
 * Builds enriched co-mention files for selected entity-linking queries. The first argument's
 * comma-separated ids filter the combined training and test queries, and each match is processed
 * on its own. Processing loads the query's serialized co-mention data and gathers mentions close
 * to the first query mention in its document. It then writes a copy whose co-mentions add those
 * mentions, keeping the query mentions and features unchanged.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.prep

import java.io.File

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CoMentions, QueryMention}
import cc.dornetix.user.dietz.tacco.entitylinking.loadrun.SimpleRankUtil
import cc.dornetix.user.dietz.tacco.features.util.MentionContextIdentifier
import cc.dornetix.user.dietz.tacco.util.ConfInfo

object EnrichedM2EPrep {

  def main(args: Array[String]) {
    println("starting feature extracter version 0.1")
    // Ids found in neither query set are ignored without a message.
    val targetQuerySet = args(0).split(",").toSet
    val trainingQueries = SimpleRankUtil.selectTrainingQueries()
    val testQueries = SimpleRankUtil.selectTestQueries()
    val allqueries = trainingQueries ++ testQueries
    println("Total queries: " + allqueries.size)
    val targetQueries = allqueries.filter(q => targetQuerySet.contains(q.queryId))

    targetQueries.foreach(q => enrichFeatures(q))
  }

  def enrichFeatures(query: TacELQuery): Unit = {
    // load serialcomentiondata
    val scmOption = SimpleRankUtil.loadXmlDataForQuery(query, "", ConfInfo.serialComentionPath)
    // Queries with no stored co-mention data are skipped.
    if (scmOption == None) return
    val scm = scmOption.get

    // take the tacquery of the first query mention
    val headQueryMention = scm.queryMentions.head
    // At least one query mention is needed, and its data must be a TacELQuery or the cast throws.
    val headQuery = headQueryMention.data.asInstanceOf[TacELQuery]

    // fetch all mentions
    val documentMentions = MentionContextIdentifier.fetchDocumentMentions(headQuery)
    val closestMentions = MentionContextIdentifier.retainCloseMentions(headQuery, documentMentions, 10)
    closestMentions.foreach(m => println(m))

    // create new serialcomentionfile, whose co-mentions are the query mentions and the closest mentions
    val comention = CoMentions.buildFrom(scm.queryMentions ++ closestMentions.map(m => new QueryMention(m.queryId, m, None, Seq(), m.isNuissance)))
    val newScm = new SerialCoMention(scm.docId, scm.source, scm.queryMentions, comention, scm.m2eFeatures, scm.e2eFeatures)
    val dirname = ConfInfo.serialComentionPath + scm.source + File.separator + scm.docId
    // Paths are joined by plain concatenation: path "/d/", source "news", doc "D1" and query "Q5"
    // give "/d/news/D1/Q5_enriched.scm.xml".
    val filename = dirname + File.separator + headQuery.queryId + "_enriched.scm.xml"

    new File(ConfInfo.serialComentionPath + scm.source + File.separator + scm.docId).mkdirs()
    println("Writing new file: " + filename)
    val comentionSerializer = new CoMentionSerializer[TacELQuery, WikipediaEntity]
    comentionSerializer.write(filename, newScm)
  }

}
