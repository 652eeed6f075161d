/*
 * Reads the NLP XML file for a query's document, turns each coreference chain with an accepted NER
 * type into a mention, and keeps the nuissance chains that lie closest to the query.
 * fetchDocumentMentions loads the chains through allNerCorefsForQuery and uses isChainForQuery to
 * split query chains from nuissance chains. retainCloseMentions then takes that set and ranks the
 * nuissance mentions by character distance to the query chains. The only outside input is the
 * extraction path read from ConfInfo.
 */
package cc.dornetix.user.dietz.tacco.features.util

import java.io.File

import cc.dornetix.user.dietz.tacco.data.{DocumentEntityMention, TacELQuery}
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import cc.dornetix.user.dietz.tacco.nlp.NlpData.NlpXmlNerMention
import cc.dornetix.user.dietz.tacco.nlp.NlpReader
import cc.dornetix.user.dietz.tacco.nlp.NlpExtractor
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.SortedSet
import scala.collection.mutable

/**
 * Turns the NER coreference chains of a query's document into document mentions,
 * marking chains that do not refer to the query as nuissance mentions.
 */
object MentionContextIdentifier {

  val acceptableNerTypes = Set("PERSON", "LOCATION", "ORGANIZATION", "UNK")

  def fetchDocumentMentions(query: TacELQuery): Set[DocumentEntityMention] = {
    val docId = query.docId

    val corefChains: Seq[Seq[NlpXmlNerMention]] = allNerCorefsForQuery(query)
    val allMentionQueries = mutable.HashSet[DocumentEntityMention]()

    for ((chain, idx) <- corefChains.zipWithIndex) {
      // The chain's type is the tag of its first mention with an accepted tag, so a chain tagged
      // [O, PERSON] becomes PERSON; "O" means none was found, and that chain is skipped.
      val chainNer = chain.find(m => acceptableNerTypes.contains(m.ner)).map(_.ner).getOrElse("O")
      if (chainNer != "O") {
        // Falls back to the first mention when none is marked representative; this relies on every
        // chain being non-empty.
        val chainText = chain.find(_.isRepresentative).map(_.text).getOrElse(chain.head.text)
        if (isChainForQuery(query, chain)) {
          // create DocumentEntityMention
          allMentionQueries += DocumentEntityMention(docId, chainNer, docId + "#" + idx, query.name, query.nodeId, false, chain.head, chain)
        } else {
          // The id is the docId plus the chain's index, so ids are unique within one document;
          // nuissance mentions take the chain text as name and an empty node id.
          allMentionQueries += DocumentEntityMention(docId, chainNer, docId + "#" + idx, chainText, "", true, chain.head, chain)
        }
      }
    }

    allMentionQueries.toSet
  }

  /**
   * Query mentions serve only as anchors and are not returned; with no query chain the result is
   * empty.
   */
  def retainCloseMentions(query: TacELQuery,
                          mentionsSet: Set[DocumentEntityMention],
                          maxClosestNuissanceMentions: Int): Seq[DocumentEntityMention] = {
    // get offsets of chains that contain the query
    val (challengeMentionsX, nuissanceMentions) = mentionsSet.partition(mention => !mention.isNuissance)

    val challengeMentions = challengeMentionsX.toSeq

    // Both the begin and the end of every query-chain mention become anchors; the set drops
    // duplicate offsets.
    var challengeOffsets = SortedSet[Int]()
    challengeMentions.foreach(cm => {
      cm.corefChain.foreach(ch => {
        challengeOffsets += ch.charBegin
        challengeOffsets += ch.charEnd
      })
    })

    if (challengeOffsets.isEmpty) {
      println("Challenge offsets " + challengeOffsets + " are empty for " + challengeMentions)
      return Seq[DocumentEntityMention]()
    } else {
      println("Found Challenge offsets " + challengeOffsets + "  for " + challengeMentions.length)
    }

    // distance from a position to the nearest challenge offset
    def offsetDistance(position: Int): Int = math.abs(challengeOffsets.minBy(off => math.abs(off - position)) - position)

    // sort nuissance mentions according to their distance to the challenge mentions
    val sortedNuissance = nuissanceMentions.toStream.sortBy(nchain => {
      // A chain's distance is its closest mention boundary to any anchor: with anchors {10, 20}, a
      // mention spanning 25–30 scores min(5, 10) = 5.
      nchain.corefChain.map(nmention => {
        math.min(offsetDistance(nmention.charBegin), offsetDistance(nmention.charEnd))
      }).min
    })

    // If fewer chains exist, all are returned; a limit of zero or below yields none.
    sortedNuissance.take(maxClosestNuissanceMentions).toSeq
  }

  def allNerCorefsForQuery(query: TacELQuery): Seq[Seq[NlpXmlNerMention]] = {
    val docId = query.docId
    val source = query.source
    val docidSafe = NlpExtractor.getSafeFileName(docId, source)
    val nlpFile = new File(ConfInfo.nlpExtractPathStanford + source + "/" + docidSafe + ".xml")

    NlpReader.allCorefWithSingletonNers(nlpFile)
  }

  def isChainForQuery(docQuery: TacELQuery, chain: Seq[NlpXmlNerMention]): Boolean = {
    // A single mention whose normalized text equals the normalized query name marks the whole
    // chain as the query's.
    val normalizeName = (s: String) => TextNormalizer.normalizeText(s)
    val normName = normalizeName(docQuery.name)
    chain.exists(mention => normalizeName(mention.text).equals(normName))
  }
}
