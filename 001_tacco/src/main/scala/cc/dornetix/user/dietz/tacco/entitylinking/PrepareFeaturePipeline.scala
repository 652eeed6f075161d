/*
 * Computes and stores features for one batch of queries. main reads the batch settings from the
 * arguments and loads the training queries followed by the test queries. It keeps one contiguous
 * slice of them. For each query it finds candidate entities and passes each candidate, together
 * with the query's other candidates, to a storer that is disconnected at the end.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.PrintConfInfo
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.Mention2EntityRedisStorer
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import scala.collection.Seq

/**
 * This script extracts and stores features
 */
object PrepareFeaturePipeline extends TacPipelineHookup {
  def generateFeaturesFor(queries: Seq[RawQuery], config : Array[String]): Unit = {
    val store = new Mention2EntityRedisStorer(config)

    PrintConfInfo.print()

    for (q <- queries) {
      println(q)
      val candidates = findCandidateEntities(q, numCands = ConfInfo.maxCandidates);

      println(candidates + " found")

      for (c <- candidates) {
        println(q + "   " + c)
        // all other candidates of this query
        val otherCandidates = candidates.filter(cand => cand != c)
        store.generateFeature(q, c, otherCandidates)
      }
    }

    // Reached only when no exception occurs; an earlier failure skips the disconnect.
    store.disconnect()
  }

  def splitQueriesIntoBatches(args: Array[String]): Seq[RawQuery] = {

    var batchtotal = 1
    var batchnum = 0

    // Arguments are joined and split again on spaces, so one quoted argument can hold several
    // pairs. A later pair overrides an earlier one, and a non-numeric value throws on toInt.
    for (arg <- args.mkString(" ").split(" ")) {
      println("command line args = " + arg)
      if (arg.startsWith("batchtotal=")) {
        val batchtotalStr = arg.substring(arg.indexOf("=") + 1)
        batchtotal = batchtotalStr.toInt
      }
      if (arg.startsWith("batchnum=")) {
        val batchnumStr = arg.substring(arg.indexOf("=") + 1)
        batchnum = batchnumStr.toInt
      }

    }

    val allqueries = loadTrainQueries ++ loadTestQueries
    // With 10 queries and batchtotal=3, batchsize is 4. For batchnum=2 the slice is 8..12, which
    // is capped to 2 queries.
    val batchsize: Int = math.ceil(1.0 * allqueries.length / batchtotal).toInt
    val beginSlice: Int = batchsize * batchnum
    val endSlice: Int = batchsize * (batchnum + 1);
    println("Total number of batches = " + batchtotal)
    println("This is batch number (start with 0) = " + batchnum)
    println("Max size of batch = " + batchsize)
    println("slicing " + beginSlice + " .. " + endSlice + "  (capped by " + allqueries.length + ")")
    val queries = allqueries.slice(beginSlice, endSlice)
    println("Processing " + queries.length + " queries.")
    queries
  }

  def main(args: Array[String]) {
    // compute and store the features for this batch of queries
    val queries = splitQueriesIntoBatches(args)
    generateFeaturesFor(queries, ConfInfo.rankingFeatures)
  }
}
