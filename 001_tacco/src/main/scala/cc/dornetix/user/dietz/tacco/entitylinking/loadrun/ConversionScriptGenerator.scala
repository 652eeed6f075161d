/*
 * Writes one qsub command per 2012 test query into shell scripts, starting a new numbered script
 * every 50000 queries; each command runs the entity linker for one query id.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.{File, PrintWriter}

object ConversionScriptGenerator {
  def main(args: Array[String]) {

    val outputFile = new File("./scripts/link-tac-jobs-2012swarm")

    val trainingQueries = SimpleRankUtil.selectTrainingQueries
    val testQueries = SimpleRankUtil.selectTestQueries
    val allqueries = trainingQueries ++ testQueries

    val targetQueries = SimpleRankUtil.select2012TestQueries

    // number of jobs per script file
    val n = 50000
    var curBatch = 0
    var p = new PrintWriter(outputFile + curBatch.toString + ".sh", "UTF-8")

    targetQueries.zipWithIndex.filter(_ != null).foreach({ case (q, idx) => {
      // At idx 50000 the code closes ...swarm0.sh and opens ...swarm1.sh; idx > 0 stops index 0
      // from reopening the first file.
      if (idx % n == 0 && idx > 0) {
        p.close()
        curBatch += 1
        p = new PrintWriter(outputFile + curBatch.toString + ".sh", "UTF-8")
      }
      p.println("qsub -b y -l mem_free=4G -l mem_token=4G -cwd -o ./out/" + q.queryId + " -e ./err/" + q.queryId + " /work1/labgroup/jdoe/tacco/scripts/runEntityLinker.sh " + q.queryId)
    }
    })
    p.close()
  }
}
