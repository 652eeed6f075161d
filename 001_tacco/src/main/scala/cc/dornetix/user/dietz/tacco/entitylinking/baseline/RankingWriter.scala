/*
 * Dumps each prediction's ranked candidate list to a text file, one space-separated line per
 * candidate, with queries and candidates in the order the prediction sequence and rankNil give
 * them.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import java.io.{File, FileWriter}

import cc.dornetix.user.dietz.tacco.data.{WikipediaEntity, ELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.EntityLinkingPipeline

trait RankingWriter extends EntityLinkingPipeline {

  type PredictionEntryType <: PredictEntry
  type RawQuery <: ELQuery
  type RawEntity <: WikipediaEntity

  def rankingWriter(predictions: PredictionsType, outfilename: String) {
    val f = new File(outfilename)
    if (f.exists()) f.delete()
    val w = new FileWriter(f)
    for (pred <- predictions) {
      val q = pred.query
      for (score <- pred.fullScore().rankNil) {
        // A null candidate in the ranking is reported on the console and not written.
        if (score != null) {
          val c = score.entity
          // Fields in order are query id, comma-joined TAC ids, rank score, NIL flag, NIL score
          // and entity source.
          w.write(q.queryId + " " + c.tacIds.mkString(",") + " " + score.rankScore + " " + score.isNil + " " + score.nilScore + " "+c.source+"\n")
        } else {
          println("unknown: " + score)
        }
      }
    }
    w.flush()
    w.close()
  }

}
