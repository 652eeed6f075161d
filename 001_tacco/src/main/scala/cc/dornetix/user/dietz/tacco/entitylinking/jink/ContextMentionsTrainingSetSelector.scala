/*
 * Builds entity-linking training and test sets in which each query is accompanied by other
 * named-entity mentions from the same document. Queries are grouped by document and matched to NER
 * coreference chains by normalized name; chains that match no query become nuisance mentions, and
 * queries that match no chain get a chain from a plain text search. convertToComentions can then
 * keep only the nuisance mentions nearest to the query mentions, turns each mention into a
 * QueryMention with candidates, and links every mention of a document through one shared
 * CoMentions set. The select methods flatten these per-document results into training or test
 * sets.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.jink

import cc.dornetix.user.dietz.tacco.data.{DataEntity, TacELQuery, TacELQuery2, TacELQueryNerMention}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.{GalagoCandidateGenerator, MentionEntityPairs, TrainingSetSelector}
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.entitylinking.loader._
import cc.dornetix.user.dietz.tacco.nlp.{NlpData, NlpReader}

import scala.collection.mutable

/**
  * Includes mention contexts for nuissance mention candidates.
  */
class ContextMentionsTrainingSetSelector[RawQuery <: TacELQuery2,
RawEntity <: DataEntity](maxCandidates: Int,
                         maxNuissanceCandidates: Int,
                         doShuffle: Boolean,
                         findCandidateEntities: (RawQuery, Int) => Seq[RawEntity],
                         isNilQuery: (RawQuery) => Boolean,
                         isTrueCandidate: (RawQuery, RawEntity) => Boolean,
                         parallelProcessing: Boolean = ConfInfo.parallelProcessing)
  extends TrainingSetSelector[RawQuery, RawEntity](maxCandidates,
    doShuffle,
    findCandidateEntities,
    isNilQuery,
    isTrueCandidate,
    parallelProcessing) {

  /**
   * Returns, per docId, the query-aligned mentions plus nuisance mentions for chains that match no
   * query. The NER spans and full text come from the document's first query, so every query of one
   * document is expected to share them.
   */
  def fetchDocumentMentions(queries: Seq[RawQuery]):Map[String, Set[TacELQueryNerMention]] = {
    val doc2Mentions = new mutable.HashMap[String, Set[TacELQueryNerMention]]()

    val docIds = queries.groupBy(_.docId)
    for ((docId, querySet) <- docIds) {
      // Starts with every query of the document; aligned queries are removed below, and whatever
      // remains gets a text-search chain afterwards.
      val queryWorkSet = new mutable.HashSet[RawQuery]()
      querySet.foreach(q => queryWorkSet += q)


      def allNerCorefsForQuery(query: TacELQuery2): Seq[Seq[NlpData.NlpXmlNerMention]] = {
        NlpReader.getNerSpans(query)
      }

      val documentQuery = querySet.head

      val corefChains = allNerCorefsForQuery(documentQuery)

      def isChainForQuery(docQuery: TacELQuery2, chain: Seq[NlpData.NlpXmlNerMention]): Boolean = {
        def normalizeName(s: String) = TextNormalizer.normalizeText(s)

        val normName = normalizeName(docQuery.name)
        // A query matches a chain when any mention text in the chain equals the query name after
        // normalization. One query can therefore match several chains and yield several mentions
        // with the same queryId.
        chain.exists(mention => normalizeName(mention.text) == normName)
      }

      val allMentionQueries = mutable.HashSet[TacELQueryNerMention]()


      for ((chain, idx) <- corefChains.zipWithIndex) {
        // The chain's label comes from the first mention with an accepted NER type. A chain
        // without one, including an empty chain, gets "O" and is skipped, so chain.head below is
        // only reached on a non-empty chain.
        val chainNer = chain.find(m => ContextMentionsTrainingSetSelector.acceptableNerTypes.contains(m.ner)).map(_.ner).getOrElse("O")
        if (chainNer != "O") {
          val chainText = chain.find(_.isRepresentative).map(_.text).getOrElse(chain.head.text)
          val origQueriesForChain = for (docQuery <- querySet
                                         if isChainForQuery(docQuery, chain)) yield {
            docQuery
          }
          if (!origQueriesForChain.isEmpty) {
            for (origQuery <- origQueriesForChain) {
              val alignedQuery = new TacELQueryNerMention(docId, chainNer, origQuery.queryId, origQuery.name, origQuery.nodeId, isNuissance = false,
                documentQuery, Some(origQuery), chain)
              allMentionQueries += alignedQuery
              queryWorkSet -= origQuery

            }
          } else {
            // The nuisance id is the docId plus the chain index, e.g. "D1#3" for the fourth chain,
            // which keeps ids distinct within a document. nodeId is empty because no gold entity
            // is known.
            val nuissQuery = new TacELQueryNerMention(docId, chainNer, docId + "#" + idx, chainText, "", isNuissance = true,
              documentQuery, None, chain)
            allMentionQueries += nuissQuery
          }
        }
      }

      // queries that were not aligned to any coref chain get a chain from a plain text search
      if (!queryWorkSet.isEmpty ) {
        val fullText = documentQuery.fullText
        for (origQuery <- queryWorkSet) {
          val textStringCorefChain = NlpReader.textStringDetector(fullText, origQuery.name)

          // Without an NER chain, the type is taken from the query's own enttype.
          val unalignedQuery = new TacELQueryNerMention(docId, origQuery.enttype, origQuery.queryId, origQuery.name, origQuery.nodeId, isNuissance = false,
              documentQuery, Some(origQuery), textStringCorefChain)
          allMentionQueries += unalignedQuery
        }
      }
      doc2Mentions += docId -> allMentionQueries.toSet
    }
    // Debug output only: prints each mention's chain texts with their NER labels.
    for ((docId, mentions) <- doc2Mentions) {
      mentions.foreach(m => {
        val corefText = m.corefChain.map(c => c.text + " (" + c.ner + ")").mkString(", ")
        println(docId + "  " + m.name + ": " + corefText)
      })
    }
    doc2Mentions.toMap
  }

  /**
   * Keeps every challenge mention of a document, plus at most maxClosestNuissanceMentions nuisance
   * mentions ranked by nearness to the challenge mentions. Every docId key of the input is kept in
   * the result.
   */
  def retainCloseMentions(allMentions : Map[String, Set[TacELQueryNerMention]], maxClosestNuissanceMentions: Int) : Map[String, Seq[TacELQueryNerMention]] = {

    // Distance from a position to the nearest challenge begin or end offset, found by a linear
    // scan. The caller only invokes it when the offsets are non-empty.
    def offsetDistance(position: Int, challengeOffsets: scala.collection.SortedSet[Int]) : Int = {
      math.abs(challengeOffsets.minBy(off => math.abs(off - position)) - position)
    }

    allMentions.map{ case (docId, mentionsSet) =>
      val (challengeMentionsX, nuissanceMentions) = mentionsSet.partition(mention => mention.isNuissance == false)
      val challengeMentions = challengeMentionsX.toSeq

      var challengeOffsets = scala.collection.SortedSet[Int]()
      challengeMentions.foreach{cm => cm.corefChain.foreach{ch =>
        challengeOffsets += ch.charBegin
        challengeOffsets += ch.charEnd
      }}

      // With no challenge offsets, nothing can be ranked and the document maps to an empty
      // sequence. That also drops its challenge mentions.
      if( challengeOffsets.isEmpty ) {
        println("Challenge offsets " + challengeOffsets + " are empty for " + challengeMentions)
        docId -> Seq()
      } else {
        println("Found Challenge offsets " + challengeOffsets + "  for " + challengeMentions.length)
        // A nuisance chain's score is the smallest distance of any of its mention begins or ends.
        // For example, with offsets {10, 20, 50} a mention at 30–35 scores min(10, 15) = 10, so it
        // ranks before a mention at 70–75, which scores 20.
        val sortedNuissance = nuissanceMentions.toStream
          .sortBy(nchain => nchain.corefChain.map(nmention => math.min(offsetDistance(nmention.charBegin, challengeOffsets),
            offsetDistance(nmention.charEnd, challengeOffsets))).min)
        val selectedNuissance: Seq[TacELQueryNerMention] = sortedNuissance.take(maxClosestNuissanceMentions).toSeq
        docId -> (challengeMentions ++ selectedNuissance)
      }
    }.toMap
  }

  /**
   * Created once per selector instance from the configured neighbor candidate key and run-file
   * flag.
   */
  val nuissanceCandidateGenerator = new GalagoCandidateGenerator[TacELQuery, cc.dornetix.user.dietz.tacco.data.WikipediaEntity](ConfInfo.neighborCandidateFileKey, ConfInfo.candsFromRunFile)

  /**
   * Gets up to maxNuissanceCandidates entities and wraps each one, using its toString as the
   * candidate id.
   */
  def fetchNuissanceCandidates(query: RawQuery) = {
    val rawCands = findCandidateEntities(query, maxNuissanceCandidates)
    rawCands.map(c => new MentionEntityPairs.CandEntity(c.toString, c))
  }

  /**
   * Returns one (all mentions, shared CoMentions, non-nuisance mentions) triple per document,
   * together with the queries whose case reports no candidates. onlyRank drops nil cases and cases
   * without an oracle.
   */
  def convertToComentions(queries: Seq[RawQuery], onlyRank : Boolean = false): (Seq[(Seq[MentionEntityPairs.QueryMention], MentionEntityPairs.CoMentions, Seq[MentionEntityPairs.QueryMention])], Seq[RawQuery]) = {
    val cases = queryToCases(queries)
    val noCandQueries: Seq[RawQuery] = cases.filter(_.hasNoCands).map(_.query)
    val queriesWithCands = cases.filterNot(_.hasNoCands)

    val fetchedDocumentMentions = fetchDocumentMentions(queriesWithCands.map(_.query))
    // ConfInfo.restrictNuissanceMentions selects between the filtered and the unfiltered mention
    // sets.
    val doc2Mentions = if( ConfInfo.restrictNuissanceMentions) {
      // Take only mentions that are close to a proper mention
      retainCloseMentions(fetchedDocumentMentions, ConfInfo.maxClosestNuissanceMentions)
    } else {
      fetchedDocumentMentions
    }

    val doc2Queries = queriesWithCands.groupBy(_.query.docId)
    val queryMentionTriples = doc2Queries.toSeq.map { case (docId, queries) =>
      // The key is present because the mentions were fetched for exactly these queries, and
      // retainCloseMentions keeps every docId.
      val mentions = doc2Mentions(docId)
      println("\nconvertToComentions: " + docId + "")
      mentions.foreach(m => println("\t" + m.name + " " + m.corefChain.mkString(",") + " " + m.nodeId + " nuis?" + m.isNuissance))

      // pair each mention with the original query or none if it is a nuissance query
      val caseQueryMap = queries.map(q => q.query -> q).toMap
      // Each non-nuisance mention is looked up by its original query. If no case is found, the
      // pair also carries None and takes the nuisance path below.
      val caseMentionPairings = mentions.toSeq.map(ment => {
        if (ment.isNuissance) (None, ment)
        else (caseQueryMap.get(ment.origTacQuery.get.asInstanceOf[RawQuery]), ment)
      })

      // transform into query mention
      val queryMentions = caseMentionPairings.flatMap({ case (queryOpt, qm) => queryOpt match {
        // The mention object itself is passed as the query for candidate lookup. A mention with no
        // candidates is dropped.
        case None =>
          val cands = fetchNuissanceCandidates(qm.asInstanceOf[RawQuery])
          if (cands.isEmpty) None
          else Some(new MentionEntityPairs.QueryMention(qm.toString(), qm, None, cands, true))

        case Some(x) => x match {
          // Nil queries keep their candidates but have no ground-truth entity.
          case nilQuery: NilQuery => {
            if( onlyRank )
              None
            else
              Some(new MentionEntityPairs.QueryMention(qm.toString(), qm, None, nilQuery.cands))
          }

          case rankQuery: RankQuery => {
            Some(new MentionEntityPairs.QueryMention(qm.toString(), qm, Some(rankQuery.groundTruthEntity), rankQuery.cands))
          }

          case rankQuery2: RankQueryMissTrueCandButWithOracle => {
            Some(new MentionEntityPairs.QueryMention(qm.toString(), qm, Some(rankQuery2.groundTruthEntity), rankQuery2.cands))
          }

          // Without an oracle, the mention is kept only outside onlyRank and is flagged as
          // nuisance, so it is left out of the challenge mentions.
          case rankQuery3: RankQueryWithoutOracle => {
            if(onlyRank)
              None
            else
              Some(new MentionEntityPairs.QueryMention(qm.toString(), qm, None, rankQuery3.cands, isNuissance = true))
          }

          case _ => System.err.println("Warning: unknown case class in ContextMentionsTrainingSetSelector " + queryOpt); None
        }
        case _ => System.err.println("Warning: unknown case class in ContextMentionsTrainingSetSelector " + queryOpt); None
      }
      })

      // Every mention of the document shares this CoMentions instance and holds a back-reference
      // to it, so each mention can reach its context mentions.
      val comentions = new MentionEntityPairs.CoMentions()
      queryMentions.foreach(qm => {
        comentions += qm
        qm.setCoMentionSet(comentions)
      }) // adds each query mention to comentions and sets comention set in query mention to comentions
      // Challenge mentions are those not flagged as nuisance. This includes nil mentions when
      // onlyRank is false.
      val challengeQueryMentions = queryMentions.filter(_.isNuissance == false)
      (queryMentions.toSeq, comentions, challengeQueryMentions)
    }
    (queryMentionTriples, noCandQueries)
  }

  /**
   * Training uses onlyRank, so only cases with a ground-truth entity and nuisance mentions remain;
   * queries without candidates are discarded.
   */
  def selectContextTrainingSets(queries: Seq[RawQuery]) = {
    val (convertedComentions, _) = convertToComentions(queries, true)
    val (queryMentionSets, comentions, challengeQueryMentionSets) = convertedComentions.unzip3
    val queryMentions = queryMentionSets.flatten
    val challengeQueryMentions = challengeQueryMentionSets.flatten
    ContextMentionsTrainingSetSelector.ContextTrainingSets(mutable.ListBuffer.concat(queryMentions), comentions, challengeQueryMentions)
  }

  /**
   * Test sets keep nil and oracle-less cases and carry along the queries without candidates.
   */
  def selectContextTestSets(queries: Seq[RawQuery]) = {
    val (convertedComentions, noCandQueries) = convertToComentions(queries)
    val (queryMentionSets, comentions, challengeQueryMentionSets) = convertedComentions.unzip3
    val queryMentions = queryMentionSets.flatten
    val challengeQueryMentions = challengeQueryMentionSets.flatten
    ContextMentionsTrainingSetSelector.ContextTestSets(mutable.ListBuffer.concat(queryMentions), comentions, challengeQueryMentions, noCandQueries)
  }

  /**
   * Recomputes the cases from scratch, rather than reusing earlier results, to list the queries
   * without candidates.
   */
  def noCandQueries(queries: Seq[RawQuery]) = queryToCases(queries).filter(_.hasNoCands).map(_.query)
}

object ContextMentionsTrainingSetSelector {

  /**
   * trainMentions flattens all documents' mentions, and comentions holds one entry per document.
   */
  case class ContextTrainingSets(trainMentions: mutable.ListBuffer[MentionEntityPairs.QueryMention],
                                 comentions: Seq[MentionEntityPairs.CoMentions],
                                 challengeMentions: Seq[MentionEntityPairs.QueryMention])

  case class ContextTestSets[RawQuery](testMentions: mutable.ListBuffer[MentionEntityPairs.QueryMention],
                                       comentions: Seq[MentionEntityPairs.CoMentions],
                                       challengeMentions: Seq[MentionEntityPairs.QueryMention], noCandQueries: Seq[RawQuery])

  /**
   * Only chains carrying one of these labels become mentions; all other chains are treated as "O"
   * and skipped.
   */
  val acceptableNerTypes = Set("PERSON", "LOCATION", "ORGANIZATION", "UNK")
}
