package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import java.io.ByteArrayOutputStream

import cc.dornetix.user.dietz.tacco.TacTestData.{apw, ng, withFiles}
import cc.dornetix.user.dietz.tacco.data.{TacELQueryImpl, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.GalagoCandidateGenerator
import cc.dornetix.user.dietz.tacco.entitylinking.{GalagoTestIndex, PrepareFeaturePipeline}
import cc.dornetix.user.dietz.tacco.features.FeatureSetup
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.factorie.CategoricalDomain
import org.junit.Assert._
import org.junit.Test
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * The jobs that print the features of a query and a KB entity, and the one that stores them in the
 * feature cache, on the TAC test corpus and its Galago index.
 */
class FeatureJobsTest {

  /** the CoreNLP file of a one-sentence document; the words of ners carry their type, the others O */
  def nlp(docId: String, text: String, ners: Map[String, String]): (String, String) = {
    val tokens = "\\w+|[^\\w\\s]".r.findAllMatchIn(text).map(m => s"<token><word>$m</word><POS>NNP</POS><NER>${ners.getOrElse(m.matched, "O")}</NER>" +
      s"<CharacterOffsetBegin>${m.start}</CharacterOffsetBegin><CharacterOffsetEnd>${m.end}</CharacterOffsetEnd></token>")
    (NlpExtractor.getNlpFile(docId, "tac").getPath, s"""<root><document><sentences><sentence id="1"><tokens>${tokens.mkString}</tokens></sentence></sentences></document></root>""")
  }

  val ngNlp = nlp(ng, "The ABC network showed the game and Joe Nobody watched it.", Map("ABC" -> "ORGANIZATION", "Joe" -> "PERSON", "Nobody" -> "PERSON"))

  /** the printed features, name -> value */
  def features(main: => Unit): Map[String, String] = {
    GalagoTestIndex.load
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(main)
    out.toString("UTF-8").split("\n").filter(_.contains(" . ")).map(l => (l.substring(0, l.lastIndexOf('=')), l.substring(l.lastIndexOf('=') + 1))).toMap
  }

  @Test
  def pseudoFeatures(): Unit = {
    var f = Map[String, String]()
    // "network" a NER of its own, beside the query's ABC and Joe Nobody
    withFiles(nlp(ng, "The ABC network showed the game and Joe Nobody watched it.",
      Map("ABC" -> "ORGANIZATION", "network" -> "MISC", "Joe" -> "PERSON", "Nobody" -> "PERSON")))(f = features(PseudoFeatureLib.main(Array())))
    // the sentence with "abc" has 10 distinct terms (with "amp" of "&amp;"); the entity text "abc is a network" holds abc and network
    val suffixes = for (w <- Seq("uniform", "discount"); n <- Seq("allNers", "sentenceFilteredNers", "kClosestNers")) yield w + "-" + n
    for (s <- suffixes) {
      assertEquals("2.0", f("PseudoFeatures . numContainedSentterms-" + s))
      assertEquals(2.0 / 10, f("PseudoFeatures . numContainedSenttermsNorm-" + s).toDouble, 1e-9)
      // none of its bigrams is in the entity text
      assertEquals("0.0", f("PseudoFeatures . numContainedSentBigrams-" + s))
    }
    // of the context NERs network and joe nobody (the query's own name left out), the entity text holds network
    for (s <- Seq("uniform-allNers", "discount-allNers")) {
      assertEquals("1.0", f("PseudoFeatures . numContainedNers-" + s))
      assertEquals("0.5", f("PseudoFeatures . numContainedNersNorm-" + s))
    }
  }

  @Test
  def corefFeatures(): Unit = {
    var f = Map[String, String]()
    withFiles(ngNlp)(f = features(UMassCorefEntityLinkingFeatureLib.main(Array())))
    val p = "UMassCorefEntityLinkingFeatures . "
    // the query's chain {ABC} (from the NLP file) against the entity page "ABC is a network.", where
    // no chain holds the entity's name "American Broadcasting Company"
    assertEquals("1.0", f(p + "mNameInEText=yes"))
    assertEquals("1.0", f(p + "mNameInETextCount"))
    assertEquals("0.0", f(p + "corefNameDice"))
    assertEquals("1.0", f(p + "corefContainsOppositeNameTarget-same-uppercase"))
    assertEquals("0.0", f(p + "corefContainsOppositeNameTarget-equals"))
  }

  @Test
  def noNlpFeatures(): Unit = {
    val f = features(UMassNoNLPEntityLinkingFeatureLib.main(Array()))
    val p = "UMassNoNLPEntityLinkingFeatures . "
    // no other candidates: the entity's own share of the score
    assertEquals("1.0", f(p + "galagoscoreNorm"))
    assertEquals("1.0", f(p + "surfaceMatch norm="))
    // one exact anchor "bill clinton" in the index: 1 / (0.5 + 1)
    assertEquals(1 / 1.5, f(p + "linkProb").toDouble, 1e-9)
    assertEquals("1.0", f(p + "exactMatchCount_anchor-exact"))
    // title "bill clinton": log p(bill) + log p(clinton), and the name as a bigram
    assertEquals(2 * math.log(0.5), f(p + "fieldLikelihood_title").toDouble, 1e-9)
    assertEquals("1.0", f(p + "fieldProbability_title"))
    assertEquals("1.0", f(p + "altNameEquals"))
    assertTrue(f.contains(p + "cosineFeature-doc"))
  }

  @Test
  def queryNlpFeatures(): Unit = {
    // as the job's main, with a query and entity of the test corpus
    GalagoTestIndex.load
    val f = mutable.Map[String, Double]()
    val lib = new FeatureSetup((p, c, v) => f(p + " . " + c + "=" + v) = 1.0, (p, c, v) => f(p + " . " + c) = v)
      with UmassQueryNlpEntityLinkingFeaturesLib.UmassQueryNlpEntityLinkingFeatures
    val entity = new GalagoCandidateGenerator().getDocumentAsEntity("Hillary_Rodham_Clinton").get
    val per = Seq("Bill", "Clinton", "Hillary", "Rodham").map(_ -> "PERSON").toMap
    withFiles(nlp(apw, "Former President Bill Clinton spoke in Amherst. Hillary Rodham Clinton joined him.", per))(
      lib.generateUMassQueryNlpEntityLinkingFeatures(new TacELQueryImpl(apw, "PER", "EL3", "Hillary Rodham Clinton", "E0000002"), entity, Seq()))
    val p = "UmassQueryNlpEntityLinkingFeatures . "
    assertEquals(1.0, f(p + "corefNormNameDice"), 0.0)
    assertEquals(1.0, f(p + "corefContainsOppositeNameTarget-equals"), 0.0)
    assertEquals(1.0, f(p + "corefContainsOppositeNameBoth=lastname"), 0.0)
  }

  @Test
  def surfaceFeatures(): Unit = {
    GalagoTestIndex.load
    val f = mutable.Map[String, Double]()
    val lib = new FeatureSetup((p, c, v) => f(p + " . " + c + "=" + v) = 1.0, (p, c, v) => f(p + " . " + c) = v)
      with LLCSurfaceEntityLinking.LLCSurfaceEntityLinkingFeatures
    val entity = new GalagoCandidateGenerator().getDocumentAsEntity("Hillary_Rodham_Clinton").get
    val query = new TacELQueryImpl(apw, "PER", "EL3", "Hillary Clinton", "E0000002")
    lib.generateSurfaceLLCFeatures(query, entity)
    val p = "LLCSurfaceEntityLinkingFeatures . "
    // the full character dice test passes, the aligned word test (the last one) fails: no weak alias
    assertEquals(1.0, f(p + "diceTestFullCharacter"), 0.0)
    assertEquals(0.0, f(p + "diceTestAlignedWord"), 0.0)
    assertEquals(0.0, f(p + "WEAK_ALIAS"), 0.0)
    // with no anchor counts the name was never seen as anchor text: link probability 0, combo 0.5 * 0 + 0.5
    val domain = new CategoricalDomain[String]
    new TestLLCEntityLinking.FeatureDomainCacher(domain).cacheDomainFor(query, entity)
    assertTrue(domain.categoryValues.mkString("\n"), Seq("LINK_PROB 0.0", "LINK_COMBO 0.5").forall(c => domain.categoryValues.contains("LLCEntityLinkingFeatures." + c)))
  }

  def featureCache(): Jedis = {
    val jedis = new Jedis(ConfInfo.redisFeatureSvr, ConfInfo.redisFeaturePort)
    jedis.select(ConfInfo.redisFeatureDB)
    jedis
  }

  @Test
  def prepareFeaturePipelineStoresItsBatch(): Unit = {
    GalagoTestIndex.load
    val jedis = featureCache()
    jedis.flushDB()
    PrepareFeaturePipeline.main(Array("batchtotal=2", "batchnum=1"))
    // batch 1 of the four queries: the test queries EL3 (Hillary Rodham Clinton) and EL4 (no candidates)
    val keys = jedis.keys("*").asScala
    assertEquals(Set("m2e # llcsurf # EL3 # Hillary_Rodham_Clinton", "m2e # llcsurf # EL3 # Bill_Clinton"), keys)
    assertEquals("1.0", jedis.hget("m2e # llcsurf # EL3 # Hillary_Rodham_Clinton", "LLCSurfaceEntityLinkingFeatures . diceTestFullWordScore"))
    jedis.disconnect()
  }

  @Test
  def cachedFeaturesReadBackAsComputed(): Unit = {
    GalagoTestIndex.load
    val cfg = Array("nus", "llcsurf")
    val mention = new TacELQueryImpl(apw, "PER", "EL1", "Bill Clinton", "E0000001")
    val gen = new GalagoCandidateGenerator()
    val entity = gen.getDocumentAsEntity("Bill_Clinton").get
    val others: Seq[WikipediaEntity] = Seq(gen.getDocumentAsEntity("Hillary_Rodham_Clinton").get)
    val storer = new Mention2EntityRedisStorer(cfg)
    storer.generateFeature(mention, entity, others)
    storer.disconnect()

    val read = mutable.Map[String, Double]()
    new Mention2EntityRedisFeatureConfig(cfg, (p, c, v) => fail("indicators come back as values"), (p, c, v) => read(p + " . " + c) = v)
      .generateFeature(mention, entity, others)
    val computed = Mention2EntityFeatureHasher.featuresAsMap(cfg, mention, entity, others)
    assertTrue(computed.contains("NusEntityLinkingFeatures . surfaceMatch norm="))
    assertEquals(computed, read.toMap)
    // a pair never stored has no features
    read.clear()
    new Mention2EntityRedisFeatureConfig(cfg, (p, c, v) => (), (p, c, v) => read(c) = v).generateFeature(mention, others.head, Seq())
    assertTrue(read.isEmpty)
  }
}
