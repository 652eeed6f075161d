package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import java.io.{ByteArrayOutputStream, File}

import cc.dornetix.user.dietz.tacco.TacTestData
import cc.dornetix.user.dietz.tacco.TacTestData.{apw, ng, withFiles}
import cc.dornetix.user.dietz.tacco.data.{GalagoWikipediaEntity, TacELQuery, TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, CoMentions, QueryMention}
import cc.dornetix.user.dietz.tacco.entitylinking.prep.{CoMentionTacSerializer, SerialCoMention}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

/**
 * Jobs 50-52 on "_m2eOnly" files of the TAC test queries: candidates with a Galago score and the
 * features galago (that score) and name. By Galago alone EL3 would get Bill Clinton; the model
 * (both features weighted 1, the rank feature -0.01) picks Hillary Rodham Clinton.
 */
object LoadrunTestData {
  val titles = Seq("Bill_Clinton", "Hillary_Rodham_Clinton", "American_Broadcasting_Company")
  val tacIds = Seq(Seq("E0000001", "E0000004"), Seq("E0000002"), Seq("E0000003"))
  val model = "## Coordinate Ascent\n1:1.0 2:1.0 3:-0.01\n"
  val qrel = "EL1 0 Bill_Clinton 1\nEL2 0 American_Broadcasting_Company 1\n"
  val qrelFile = "/usr/aubury/scratch2/user1/tac-kbp/data/qrels/tac_2009_2010_train.qrel"

  // query id, name, doc, truth; galago score and name feature of each candidate
  val queries = Seq(
      ("EL1", "Bill Clinton", apw, Some("Bill_Clinton"), Seq(2.0, 1.0, 0.5), Seq(1.0, 0.3, 0.0)),
      ("EL2", "ABC", ng, Some("American_Broadcasting_Company"), Seq(1.0, 0.2, 0.8), Seq(0.0, 0.0, 1.0)),
      ("EL3", "Hillary Rodham Clinton", apw, Some("Hillary_Rodham_Clinton"), Seq(1.5, 1.2, 0.1), Seq(0.5, 1.0, 0.0)),
      ("EL4", "Joe Nobody", ng, None, Seq(0.3, 0.2, 0.1), Seq(0.0, 0.0, 0.0)),
      ("EL5", "Bill Clinton", apw, Some("Bill_Clinton"), Seq(2.0, 1.0, 0.5), Seq(1.0, 0.3, 0.0)),
      ("EL6", "Joe Nobody", ng, None, Seq(), Seq()))

  lazy val write: Unit = {
    TacTestData.load
    queries.foreach(writeQuery(_))
  }

  /** Writes a query's file with the features that keep accepts. */
  def writeQuery(q: (String, String, String, Option[String], Seq[Double], Seq[Double]), keep: String => Boolean = _ => true): Unit = {
    val (qid, name, doc, truth, galago, names) = q
    val query = TacELQueryImpl(doc, "PER", qid, name, truth.map(t => tacIds(titles.indexOf(t)).head).getOrElse("NIL0001"), groundTruthWikiTitleOption = Some(truth))
    val cands = galago.indices.map(i => new GalagoWikipediaEntity[TacELQuery](titles(i), i, Map(), galago(i), null, tacIds(i)))
    val qm = new QueryMention(qid, query, truth.map(t => new CandEntity("x", cands(titles.indexOf(t)))), cands.map(new CandEntity("x", _)))
    val m2e = for (i <- galago.indices) yield ((query: TacELQuery, cands(i): WikipediaEntity), Map("galago" -> galago(i), "name" -> names(i)).filter(f => keep(f._1)))
    val dir = ConfInfo.serialComentionPath + "tac/" + doc + "/"
    new File(dir).mkdirs()
    CoMentionTacSerializer.write(dir + qid + "_m2eOnly.scm.xml",
      new SerialCoMention[TacELQuery, WikipediaEntity](doc, "tac", Seq(qm), CoMentions.buildFrom(Seq(qm)), m2e, Seq()))
  }

  def output(body: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString("UTF-8")
  }
}

class LoadrunJobsTest {
  import LoadrunTestData._

  @Test def converterWritesRankLibLinesOfNonNilQueriesWithTheirTruthAmongCandidates(): Unit = {
    write
    withFiles("./data/rankfeaturesTop50/train_all" -> "") {
      SimpleXmlToSvmFeatureConverter.main(Array())
      val train = Source.fromFile("./data/rankfeaturesTop50/train_all").getLines().toList
      val test = Source.fromFile("./data/rankfeaturesTop50/test").getLines().toList
      // sorted by Galago score, the rank feature (id 3) last, ids from 1
      assertEquals(Seq("1 qid:EL1", "0 qid:EL1", "0 qid:EL1", "0 qid:EL2", "1 qid:EL2", "0 qid:EL2"), train.map(_.split(" ").take(2).mkString(" ")))
      assertEquals("1 qid:EL1 1:2.0 2:1.0 3:0 # Bill_Clinton", train.head)
      assertEquals(Seq("3:1 # Hillary_Rodham_Clinton", "3:2 # American_Broadcasting_Company"), train.slice(1, 3).map(_.split(" ").takeRight(3).mkString(" ")))
      // EL4 is NIL
      assertEquals(Seq("EL3"), test.map(_.split(" ")(1).stripPrefix("qid:")).distinct)
    }
  }

  @Test def reRankingEvaluatorTrainsTheRankerAndPrintsTopOneAccuracies(): Unit = {
    write
    new File(ConfInfo.modelDir).listFiles() match { case null => case fs => fs.foreach(_.delete()) }
    withFiles(qrelFile -> qrel, "./ltr/ranklib7.model" -> model) {
      val out = output(BasicMentionToEntityReRankingEvaluator.main(Array()))
      // the Galago baseline keeps the top Galago candidate: EL1 right, EL2 wrong (it first loads the
      // training files for the feature ids)
      val baseline = out.substring(out.indexOf("*** Baseline Results: \n"), out.indexOf("*** Factorie Top1"))
      assertTrue(out, baseline.endsWith("\nqueries\t2.0\nnilQueries\t0.0\nP1\t0.5\nMRR\t0.5\n"))
      assertTrue(out, out.contains("*** Factorie Top1 Results: \nqueries\t2.0\nnilQueries\t0.0\nP1\t1.0\n"))
      assertTrue(new File(ConfInfo.modelDir, "RankModelTemplate").exists)
    }
  }

  @Test def fullSystemEvaluatorWritesTheTopAnswerOfEachQueryWithItsFirstTacIdAndEmptyFieldsWithoutCandidates(): Unit = {
    write
    withFiles("./ltr/ranklib7.model" -> model, "./rankOutputFullWiki2012crazyprf/x" -> "", "./eval2012crazyprf/x" -> "") {
      FullSystemEvaluator.main(Array())
      def lines(f: String) = Source.fromFile("./rankOutputFullWiki2012crazyprf/" + f + ".rankPrediction").getLines().toSeq.map(_.split("\t").take(5).mkString(" "))
      assertEquals(Seq("EL5 Bill Clinton PER E0000001 Bill_Clinton", "EL6 Joe Nobody PER  "), lines("tac_retrieval_baseline"))
      assertEquals(Seq("EL5 Bill Clinton PER E0000001 Bill_Clinton", "EL6 Joe Nobody PER  "), lines("tac_supervised_model1"))
    }
  }

  @Test def testFileAndRerankerGiveAFeatureItsIdOfTheTrainingFile(): Unit = {
    write
    // EL3 (test) and EL5 (2012) have only the name feature, id 2 in the training file
    val nameOnly = queries.filter(q => q._1 == "EL3" || q._1 == "EL5")
    nameOnly.foreach(writeQuery(_, _ == "name"))
    try withFiles("./data/rankfeaturesTop50/train_all" -> "", "./ltr/ranklib7.model" -> model,
      "./rankOutputFullWiki2012crazyprf/x" -> "", "./eval2012crazyprf/x" -> "") {
      SimpleXmlToSvmFeatureConverter.main(Array())
      assertEquals("0 qid:EL3 2:0.5 3:0 # Bill_Clinton", Source.fromFile("./data/rankfeaturesTop50/test").getLines().next())
      FullSystemEvaluator.main(Array())
      // by name (weight 1) and rank (-0.01) Bill Clinton comes first
      assertEquals("EL5\tBill Clinton\tPER\tE0000001\tBill_Clinton\t1.0",
        Source.fromFile("./rankOutputFullWiki2012crazyprf/tac_supervised_model1.rankPrediction").getLines().next())
    } finally nameOnly.foreach(writeQuery(_))
  }
}
