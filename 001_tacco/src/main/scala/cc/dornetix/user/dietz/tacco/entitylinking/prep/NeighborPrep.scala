/*
 * Loads entity-linking queries, keeps one batch slice of them, and writes each selected query
 * group to XML files under ConfInfo.serialComentionPath, with mention-to-entity features and,
 * optionally, entity-to-entity features. main first reads the boolean flags, then computes the
 * batch slice (which depends on those flags), then calls extractFeatures. extractFeatures routes
 * each query through up to three selectors: per-document context, context Wiki, and single query.
 * Each route builds a SerialCoMention and passes it to the one CoMentionSerializer created per
 * run. Output is laid out by source, then docId.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.prep

import cc.dornetix.user.dietz.tacco.data._
import java.io.File
import cc.dornetix.user.dietz.tacco.entitylinking.jink.{ContextMentionsTrainingSetSelector, ConfigurableFeatureNeighborbasedRankingMain}
import cc.dornetix.user.dietz.tacco.entitylinking.jink.training.NeighborTrainSetSelector
import cc.dornetix.user.dietz.tacco.entitylinking.BasicTacPipelineHookup
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import collection.mutable.ListBuffer
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{TrainingSetSelector, MentionEntityPairs}
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.Mention2EntityFeatureHasher
import cc.dornetix.user.dietz.tacco.features.kbentity2kbentity.Entity2EntityFeatureHasher
import cc.dornetix.user.dietz.tacco.data.TacELQuery2
import cc.dornetix.user.dietz.tacco.data.WikipediaEntity
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.QueryMention

object NeighborPrep extends ConfigurableFeatureNeighborbasedRankingMain with BasicTacPipelineHookup {
  /**
   * These type members make every asInstanceOf[RawQuery] / asInstanceOf[RawEntity] below a cast to
   * TacELQuery2 / WikipediaEntity.
   */
  override type RawQuery = TacELQuery2
  override type RawEntity = WikipediaEntity

  /**
   * All three selectors share the candidate limit, candidate lookup, NIL test and truth test, and
   * run sequentially; only the two context selectors also receive maxNuissanceCandidates.
   */
  val contextTacSelector = new ContextMentionsTrainingSetSelector[RawQuery, RawEntity](ConfInfo.maxCandidates, ConfInfo.maxNuissanceCandidates, false, findCandidateEntities, isNilQuery, isTrueCandidate, parallelProcessing = false)
  val contextWikiSelector = new NeighborTrainSetSelector[RawQuery, RawEntity](ConfInfo.maxCandidates, ConfInfo.maxNuissanceCandidates, false, findCandidateEntities, isNilQuery, isTrueCandidate, parallelProcessing = false)
  val singleTacSelector = new TrainingSetSelector[RawQuery, RawEntity](ConfInfo.maxCandidates, false, findCandidateEntities, isNilQuery, isTrueCandidate, parallelProcessing = false)

  /**
   * Both feature configurations are read once, when the object initializes, and reused for every
   * query.
   */
  val m2eFeatureConfig = ConfInfo.rankingFeatures
  val e2eFeatureConfig = ConfInfo.neighborLinkFeatures

  def generateM2EFeature(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Map[String, Double] = {
    Mention2EntityFeatureHasher.featuresAsMap(m2eFeatureConfig, mention, entity, otherCands)
  }

  def generateE2EFeature(entity1: DataEntity, entity2: DataEntity): Map[String, Double] = {
    Entity2EntityFeatureHasher.featuresAsMap(e2eFeatureConfig, entity1, entity2)
  }


  /**
   * Splits the candidate list at i and returns the head of the tail plus everything else, in
   * order. For candidates [A,B,C] and i=1: front=[A], tail=[B,C], giving (B, [A,C]). i must be in
   * 0 until length, or tail.head throws.
   */
  def takeOneCandOut(q: MentionEntityPairs.QueryMention, i: Int): (MentionEntityPairs.CandEntity, Seq[MentionEntityPairs.CandEntity]) = {
    val (front, tail) = q.candidateEntities.splitAt(i)
    (tail.head, front ++ tail.tail)
  }

  /**
   * Yields one entry per (query, candidate) pair, scoring each candidate with the query's other
   * candidates as competitors. A query with no candidates contributes nothing.
   */
  def getM2EFeatures(allqueries: Seq[QueryMention]): Seq[((RawQuery, RawEntity), Map[String, Double])] = {
    val m2eFeatureList: Seq[((RawQuery, RawEntity), Map[String, Double])] =
      for (q <- allqueries; i <- 0 until q.candidateEntities.length) yield {
        val (a, rest) = takeOneCandOut(q, i)
        val features = generateM2EFeature(q.data, a.data, rest.map(_.data))
        ((q.data.asInstanceOf[RawQuery], a.data.asInstanceOf[RawEntity]), features)
      }
    // sanity check
    m2eFeatureList.filter(t => t != null && t._1 != null) foreach {
      case ((q, a), features) => println("Q: " + q + "  A:" + a + "  features=\n" + features)
    }
    // The filter only limits what is printed; the list is returned unfiltered.
    m2eFeatureList
  }

  /**
   * Iterates over ordered pairs of distinct mentions, so each entity pair is computed in both
   * directions. Mentions with 2 and 3 candidates yield 2*3 + 3*2 = 12 entries. Mentions that
   * compare equal are never paired.
   */
  def getE2EFeatures(com: MentionEntityPairs.CoMentions): ListBuffer[((RawEntity, RawEntity), Map[String, Double])] = {
    val e2eFeatureList = new ListBuffer[((RawEntity, RawEntity), Map[String, Double])]()
    for (q1 <- com; q2 <- com if q1 != q2; e1 <- q1.candidateEntities; e2 <- q2.candidateEntities) {
      val features = generateE2EFeature(e1.data, e2.data)
      val tuple: ((RawEntity, RawEntity), Map[String, Double]) = ((e1.data.asInstanceOf[RawEntity], e2.data.asInstanceOf[RawEntity]), features)
      e2eFeatureList += tuple
    }
    // sanity check
    e2eFeatureList.filter(t => t != null && t._1 != null) foreach {
      case ((e1, e2), features) => println("E1: " + e1 + "  E2:" + e2 + "  features=\n" + features)
    }
    e2eFeatureList
  }

  /**
   * Needs a non-empty co-mention because the first query supplies docId and source; both callers
   * skip empty ones. The file path depends only on source and docId, so every co-mention sharing
   * them is written to the same path.
   */
  def extractForOneComention(com: MentionEntityPairs.CoMentions, comentionSerializer: CoMentionSerializer[RawQuery, RawEntity], featureArgs: FeatureArgs) {
    val allqueries = com.toSeq

    val m2eFeatures: Seq[((RawQuery, RawEntity), Map[String, Double])] = getM2EFeatures(allqueries)
    // With extractE2E off, an empty Seq takes the place of entity pairs.
    val e2eFeatures = if (featureArgs.extractE2E)
      getE2EFeatures(com)
    else
      Seq()

    val aquery = allqueries.head.data.asInstanceOf[RawQuery]
    val docId = aquery.docId
    val source = aquery.source

    val scm = new SerialCoMention[RawQuery, RawEntity](docId, source, allqueries, com, m2eFeatures, e2eFeatures)
    // The directory is serialComentionPath and source concatenated directly, which matches the
    // prefix of the filename built below.
    new File(ConfInfo.serialComentionPath + source).mkdirs()

    // One file per document, with all its queries of this batch.
    val filename = ConfInfo.serialComentionPath + source + File.separator + docId + ".scm.xml"
    println(filename)
    comentionSerializer.write(filename, scm)
  }

  /**
   * Six switches: the first four choose which extraction routes and features run, the last two
   * choose which query sets are loaded.
   */
  case class FeatureArgs(
                          contextWiki: Boolean,
                          contextTac: Boolean,
                          singleTac: Boolean,
                          extractE2E: Boolean,
                          trainqueries: Boolean,
                          testqueries: Boolean
                          ) {
    override def toString(): String = "contextWiki=" + contextWiki +
      " contextTac=" + contextTac +
      " singleTac=" + singleTac +
      " e2e=" + extractE2E +
      " trainqueries=" + trainqueries +
      " testqueries=" + testqueries
  }

  /**
   * Writes one file per query at <path><source>/<docId>/<queryId>.scm.xml. It wraps the single
   * mention in its own CoMentions, and it leaves E2E features empty whatever extractE2E says.
   */
  def extractForSingleQuery(qm: QueryMention, comentionSerializer: CoMentionSerializer[RawQuery, RawEntity], featureArgs: FeatureArgs) {

    val rawQuery = qm.data.asInstanceOf[RawQuery]
    val docId = rawQuery.docId
    val source = rawQuery.source
    val queryId = rawQuery.queryId
    val m2eFeatures: Seq[((RawQuery, RawEntity), Map[String, Double])] = getM2EFeatures(Seq(qm))
    val scm = new SerialCoMention[RawQuery, RawEntity](
      docId,
      source,
      Seq(qm),
      MentionEntityPairs.CoMentions.buildFrom(Seq(qm)),
      m2eFeatures,
      e2eFeatures = Seq()
    )
    val dirname = ConfInfo.serialComentionPath + source + File.separator + docId
    new File(dirname).mkdirs()
    val filename = dirname + File.separator + queryId + ".scm.xml"
    println(filename)
    comentionSerializer.write(filename, scm)
  }

  /**
   * Processes the queries strictly in order. Each enabled route writes its own files, so a query
   * can produce output from all three.
   */
  def extractFeatures(queries: Seq[RawQuery], featureArgs: FeatureArgs) {

    val comentionSerializer = new CoMentionSerializer[RawQuery, RawEntity]()
    queries.foreach(query => {

      // The queries of a document are selected together, at its first query, since they share one file.
      if (featureArgs.contextTac && queries.find(_.docId == query.docId).contains(query)) {
        // The selector receives every query of this document at once. Both the guard and this
        // filter scan the whole list, so the cost grows with the square of the batch size.
        val m2ePredictContext = contextTacSelector.selectContextTestSets(queries.filter(_.docId == query.docId))
        m2ePredictContext.comentions.withFilter(!_.isEmpty).foreach(com => {
          val aquery = com.head.data.asInstanceOf[RawQuery]
          println("extracting context tac from " + aquery.source + "/" + aquery.docId)
          extractForOneComention(com, comentionSerializer, featureArgs)
        })
        // Queries without candidates are only reported on stderr; no context file is written for
        // them.
        m2ePredictContext.noCandQueries.foreach(noCand => {
          System.err.println("context tac query with noCands from " + noCand.source + "/" + noCand.docId)
        })
      }

      // the anchors of the query's Wikipedia article (its oracle entity), one file per article: wiki/<title>.scm.xml
      if (featureArgs.contextWiki)
        // Each query is selected alone, and only its non-empty co-mentions are written.
        contextWikiSelector.selectContextTrainingSets(Seq(query)).comentions.withFilter(!_.isEmpty).foreach(extractForOneComention(_, comentionSerializer, featureArgs))

      if (featureArgs.singleTac) {

        val docId = query.docId
        val source = query.source
        val queryId = query.queryId
        val dirname = ConfInfo.serialComentionPath + source + File.separator + docId
        val filename = dirname + File.separator + queryId + ".scm.xml"
        val file = new File(filename)
        // This path is the same one extractForSingleQuery writes, so rerunning a batch skips
        // queries that are already done.
        if (file.exists()) {
          println("skipping query from " + source + "/" + docId)
        } else {
          val context = singleTacSelector.selectTestSets(Seq(query))

          // queries without any candidates are extracted as well
          for (qm <- context.queries ++ context.nocandQueries) {
            val query = qm.data.asInstanceOf[RawQuery]
            // The log line uses the outer query's source and docId.
            println("extracting single from " + source + "/" + docId)
            extractForSingleQuery(qm, comentionSerializer, featureArgs)
          }
        }
      }
    })
  }

  /**
   * Joins args with no separator, then splits on spaces to find batchtotal= and batchnum=, which
   * default to 1 and 0 (the whole list). With 10 queries and batchtotal=4, batchsize=ceil(10/4)=3.
   * Then batchnum=3 slices 9..12, giving 1 query, and batchnum=4 slices 12..15, giving none.
   */
  def splitQueriesIntoBatches(args: Array[String], featureArgs: FeatureArgs) = {
    var batchtotal: Int = 1
    var batchnum: Int = 0

    args.mkString("").split(" ").foreach(arg => {
      println("command line args = " + arg)
      if (arg.startsWith("batchtotal=")) {
        val batchtotalStr: String = arg.substring(arg.indexOf("=") + 1)
        batchtotal = Integer.parseInt(batchtotalStr)
      }
      if (arg.startsWith("batchnum=")) {
        val batchnumStr: String = arg.substring(arg.indexOf("=") + 1)
        batchnum = Integer.parseInt(batchnumStr)
      }
    })

    // Train queries always come before test queries, so batch boundaries depend on this order and
    // on both flags.
    val allqueries = (if (featureArgs.trainqueries) loadTrainQueries else Seq()) ++ (if (featureArgs.testqueries) loadTestQueries else Seq())

    // ceil guarantees the batches together cover every query. Only the last batch is short or
    // empty.
    val batchsize: Int = math.ceil(1.0 * allqueries.length / batchtotal).toInt

    val beginSlice = batchsize * batchnum
    val endSlice = batchsize * (batchnum + 1)
    println("Total number of batches = " + batchtotal)
    println("This is batch number (start with 0) = " + batchnum)
    println("Max size of batch = " + batchsize)
    println("slicing " + beginSlice + " .. " + endSlice + "  (capped by " + allqueries.length + ")")
    val queries = allqueries.slice(beginSlice, endSlice) // end is capped
    println("Processing " + queries.length + " queries.")
    queries
  }

  /**
   * Flags are parsed first because the batch split reads trainqueries and testqueries.
   */
  def main(args: Array[String]) {
    val featureArgs = configureFeatureArgs(args)

    val queries = splitQueriesIntoBatches(args, featureArgs)

    println(featureArgs)
    extractFeatures(queries, featureArgs)

    println("\n\n\n=== done =====\n\n\n")

  }

  /**
   * Boolean.getBoolean reads a JVM system property such as -DcontextWiki=true, and is false when
   * it is absent. Matching args then override it. The args are concatenated with no separator and
   * split on commas. parseBoolean is true only for "true", ignoring case, so any other value sets
   * the flag false. Unknown keys are ignored.
   */
  def configureFeatureArgs(args: Array[String]): FeatureArgs = {
    var contextWiki = java.lang.Boolean.getBoolean("contextWiki")
    var contextTac = java.lang.Boolean.getBoolean("contextTac")
    var singleTac = java.lang.Boolean.getBoolean("singleTac")
    var extractE2E = java.lang.Boolean.getBoolean("e2e")
    var trainqueries = java.lang.Boolean.getBoolean("trainqueries")
    var testqueries = java.lang.Boolean.getBoolean("testqueries")

    val splitArgs: Array[String] = args.mkString("").split(",")

    splitArgs.foreach(arg => {
      println("command line args1 = " + arg)
      if (arg.startsWith("contextWiki=")) {
        val value: String = arg.substring(arg.indexOf("=") + 1)
        contextWiki = java.lang.Boolean.parseBoolean(value)
      }
      if (arg.startsWith("contextTac=")) {
        val value: String = arg.substring(arg.indexOf("=") + 1)
        contextTac = java.lang.Boolean.parseBoolean(value)
      }
      if (arg.startsWith("singleTac=")) {
        val value: String = arg.substring(arg.indexOf("=") + 1)
        singleTac = java.lang.Boolean.parseBoolean(value)
      }
      if (arg.startsWith("e2e=")) {
        val value: String = arg.substring(arg.indexOf("=") + 1)
        extractE2E = java.lang.Boolean.parseBoolean(value)
      }
      if (arg.startsWith("trainqueries=")) {
        val value: String = arg.substring(arg.indexOf("=") + 1)
        trainqueries = java.lang.Boolean.parseBoolean(value)
      }
      if (arg.startsWith("testqueries=")) {
        val value: String = arg.substring(arg.indexOf("=") + 1)
        testqueries = java.lang.Boolean.parseBoolean(value)
      }
    })

    FeatureArgs(contextWiki, contextTac, singleTac, extractE2E, trainqueries, testqueries)
  }
}
