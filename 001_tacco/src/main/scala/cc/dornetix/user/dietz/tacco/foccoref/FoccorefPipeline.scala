/*
 * Loads test queries and, for each one, collects coreference mentions from two sources and prints
 * them. First come the named-entity mentions of the query's own document, each with candidate
 * entities. Then, for every distinct candidate across those mentions, come a title mention and the
 * named-entity mentions of that candidate's Wikipedia text. Each of the latter gets the candidate
 * page's outgoing links as its candidates. A fresh JWPL database connection is opened for every
 * query and used only to read those outgoing links.
 */
package cc.dornetix.user.dietz.tacco.foccoref

import cc.dornetix.user.dietz.tacco.entitylinking._
import cc.dornetix.user.dietz.tacco.nlp.NlpData
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlMention
import de.tudarmstadt.ukp.wikipedia.api.{DatabaseConfiguration, WikiConstants, Wikipedia}
import scala.collection.{JavaConversions, mutable}
import JavaConversions._
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractReader
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer

/**
 * Combines the entity-linking and TAC pipeline hookups, which supply query loading and candidate
 * lookup, with a coreference step that has no training phase.
 */
trait FoccorefPipeline extends EntityLinkingPipelineHookup with BasicTacPipelineHookup with EntityLinkingPipeline {
  // the lower bound allows ad-hoc TacELQueryImpl queries for candidate lookup
  type RawQuery >: TacELQueryImpl <: TacELQuery2
  /**
   * Wiki-link candidates are built as GalagoWikipediaEntity and cast to this type.
   */
  type RawEntity <: WikipediaEntity
  type PredictionEntryType = PredictEntry
  type PredictionsType = Seq[PredictionEntryType]

  def trainPipeline(): PredictionsType = {
    // there is no training for the coreference pipeline
    Seq[PredictionEntryType]()
  }

  /**
   * Each loaded query is passed to focusedPrediction, which only prints its gathered mentions; the
   * returned sequence is always empty.
   */
  def predictPipeline(): PredictionsType = {
    val queries: Seq[RawQuery] = loadTestQueries()

    for (query <- queries) yield focusedPrediction(query)

    Seq[PredictionEntryType]()
  }

  def focusedPrediction(query: RawQuery) {
    val mentions = gatherMentions(query)
    println("==========\nquery")

    for (ment <- mentions)
      println(ment)


    println

  }

  /**
   * The flags record where a mention came from; a mention from the query document is marked both
   * as a TAC source mention and as a query-document mention.
   */
  case class CorefMention(mention: NlpXmlMention, docId: String, cands: Seq[RawEntity], isQueryMention: Boolean = false, isWikiTitleMention: Boolean = false, isWikiLinkMention: Boolean = false, isTacSourceMention: Boolean = false, isTacQueryDocMention: Boolean = false)

  /**
   * Fetches or queues the NLP annotation of the query document and returns each named-entity
   * mention paired with its NER type; the .get fails if no annotation is available.
   */
  def allNersQuery(query: RawQuery): Seq[(String, NlpXmlMention)] = {
    val nlpFile = NlpExtractor.getOrQueueNlp(() => query.fullText, query.docId, query.source)
    NlpExtractReader.getNersDetails(nlpFile.get)
  }

  /**
   * Works like allNersQuery but takes the text lazily, so a page's full text is only read if the
   * NLP extractor needs it.
   */
  def allNers(fullText: () => String, docId: String, source: String): Seq[(String, NlpXmlMention)] = {
    val nlpFile = NlpExtractor.getOrQueueNlp(fullText, docId, source)
    NlpExtractReader.getNersDetails(nlpFile.get)
  }

  def NlpTitleMention(text: String, docId: String): NlpXmlMention = {
    // For "Barack Obama" this gives two tokens, each with "?" in both tag fields and offsets 0, 0.
    val tokens = text.split(" ").map(tok => new NlpData.Token(tok, "?", "?", tok, 0, 0))
    NlpXmlMention(text, tokens, -1, true, 0, 0, 0, 0)
  }

  /**
   * Ordering of the result is query-document mentions first, then Wikipedia title mentions, then
   * Wikipedia link mentions.
   */
  def gatherMentions(query: RawQuery): Seq[CorefMention] = {
    val jwplConn = getJWPLWikiConnection()

    val tacSourceMentions = mutable.ListBuffer[CorefMention]()
    val tacRelatedSourceMentions = mutable.ListBuffer[CorefMention]()
    val wikiTitleMentions = mutable.ListBuffer[CorefMention]()
    val wikiLinkMentions = mutable.ListBuffer[CorefMention]()

    val normQueryName = TextNormalizer.normalizeText(query.name)

    val queryCands = findCandidateEntities(query)

    // TAC Query Mentions
    val ners = allNersQuery(query)
    for ((ner, mention) <- ners) {
      // A mention whose normalized text equals the normalized query name shares the query's own
      // candidate list instead of a fresh lookup.
      if (TextNormalizer.normalizeText(mention.text).equals(normQueryName)) {
        tacSourceMentions += new CorefMention(mention, query.docId, cands = queryCands, isQueryMention = true, isTacSourceMention = true, isTacQueryDocMention = true)
      } else {
        // Other mentions are wrapped in an ad-hoc query with its NER type and a NIL placeholder
        // answer, and their candidates are capped at 5.
        val cands = findCandidateEntities(TacELQueryImpl(query.docId, ner, "-", mention.text, "NIL-unknown"), 5)
        tacSourceMentions += new CorefMention(mention, query.docId, cands = cands, isTacSourceMention = true, isTacQueryDocMention = true)
      }
    }

    // Wikipedia Page Mentions
    val candidateUnion = (tacSourceMentions.flatMap(_.cands) ++ tacRelatedSourceMentions.flatMap(_.cands)).toSet

    for (cand <- candidateUnion) {
      // The candidate's name becomes a synthetic one-sentence mention whose only candidate is the
      // candidate itself.
      val titleMention = NlpTitleMention(cand.name, cand.docId)
      wikiTitleMentions += CorefMention(titleMention, cand.docId, Seq(cand), isWikiTitleMention = true)

      val ners = allNers(() => cand.fullText, cand.docId, cand.source)
      for ((ner, mention) <- ners) {
        findCandidateEntities(TacELQueryImpl(query.docId, ner, "-", mention.text, "NIL-unknown"), 5)

        // emulate wikipedia out-link coref
        // deterministically link to wiki page, if it is linked from the current wiki page
        val jwplPage = jwplConn.getPage(cand.docId)
        val outgoingWikiLinks = mutable.ListBuffer[RawEntity]()
        // The outgoing-link list is rebuilt inside the per-mention loop, so every mention on one
        // page gets the same full list of that page's outlinks.
        for (page <- jwplPage.getOutlinks) {
          val wikiTitle: String = page.getTitle.getWikiStyleTitle
          // Only the wiki-style title and page id come from JWPL; the score is 0.0 and the other
          // fields are left empty or null.
          val wikiLinkCand = new GalagoWikipediaEntity(wikiTitle, page.getPageId, Map(), 0.0, null, Seq(), "fullwiki")
          outgoingWikiLinks += wikiLinkCand.asInstanceOf[RawEntity]
        }
        wikiLinkMentions += CorefMention(mention, cand.docId, outgoingWikiLinks, isWikiLinkMention = true)
      }
    }
    tacSourceMentions ++ tacRelatedSourceMentions ++ wikiTitleMentions ++ wikiLinkMentions
  }

  /**
   * Builds a new English-language JWPL Wikipedia handle on a local database; each call opens a
   * separate connection.
   */
  def getJWPLWikiConnection(): Wikipedia = {
    val dbConfig: DatabaseConfiguration = new DatabaseConfiguration()
    dbConfig.setHost("localhost")
    dbConfig.setDatabase("jwpl")
    dbConfig.setUser("root")
    dbConfig.setPassword("<PASSWORD>")
    dbConfig.setLanguage(WikiConstants.Language.english)
    println("creating new wiki")
    val wiki = new Wikipedia(dbConfig)
    println("created wiki")
    wiki
  }

}

/**
 * Runs prediction over the test queries, printing the mentions gathered for each query.
 */
object FoccorefPipelineMain extends FoccorefPipeline {
  def main(args: Array[String]) {
    predictPipeline()
  }
}
