/*
 * Links each query to a knowledge-base entity using only the wikifier's candidates. Both pipelines
 * load their queries and ask the wikifier for candidates. Each candidate is resolved to a Galago
 * knowledge-base document, carrying the wikifier's ranker score, and the list is sorted best
 * first. The top candidate becomes a PredictEntry whose full ranking is built lazily. The top
 * candidate counts as a link only when its source is "wiki"; otherwise the entry is nil but keeps
 * that title. Prediction also prints progress and appends misses to a log file.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

import cc.dornetix.user.dietz.tacco._
import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking._
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import cc.dornetix.user.dietz.tacco.wikifier.WikifierCandidateGenerator

import java.io.{FileWriter, File}

trait WikifierOnlyEntityPipeline extends EntityLinkingPipeline with RankingWriter {

  /**
   * Fetched once when the trait is initialised and shared by every entity trainPipeline builds;
   * predictPipeline fetches its own searcher.
   */
  val kbSearcher = KnowledgeBaseSearcher.getSearcher
  /**
   * Links the training queries using only the candidates proposed by the wikifier.
   */
  def trainPipeline(): PredictionsType = {
    // Resumes the named global timer; the matching break below pauses it once every query has been
    // processed.
    GlobalTimers("trainPipeline").continue()
    val queries = loadTrainQueries

    val dataResults = for(q <- queries) yield {

      // Each query is cast to TacELQuery2, so a query of any other type throws ClassCastException.
      // Each map key is looked up as a document, and the first element of its value supplies the
      // ranker score.
      val candidateMap = WikifierCandidateGenerator.getCandidatesFromWikifier(q.asInstanceOf[TacELQuery2].fullText, q.asInstanceOf[TacELQuery2].queryId,q.asInstanceOf[TacELQuery2].docId,q.asInstanceOf[TacELQuery2].name,q.asInstanceOf[TacELQuery2].enttype)

      val galagoCandidateGenerator = new GalagoCandidateGenerator
      // getDocumentAsEntity returns an Option, so flatMap drops keys with no document. Sorting on
      // the negated score puts the highest first: scores 0.2, 0.9, 0.5 become 0.9, 0.5, 0.2.
      val rawCands = candidateMap.flatMap(cand => {
        // Candidates without a document in the knowledge base are skipped, as in predictPipeline.
        galagoCandidateGenerator.getDocumentAsEntity(cand._1).map(temp =>
        new GalagoWikipediaEntity(temp.wikipediaTitle, temp.wikipediaId,
          temp.metadata, cand._2._1.rankerScore, kbSearcher,temp.tacIds))
      }).toSeq.sortBy(-_.score).asInstanceOf[Seq[RawEntity]]

      //generates scored list from a predicted list of wikipedia entities
      def fullScored(isNil:Boolean, query: RawQuery, predictFullRank: Seq[RawEntity]): FullScoredNilRanking = {

        // pair every entity with its score
        val fullRank: Seq[(RawEntity, Double)] = predictFullRank.map(x => (x, x.score))

        // convert to RankNilWithScore
        val ranking: Seq[RankNilWithScore] = fullRank.filter(_ != null).map(x => {
          // Every entry gets the same isNil flag and a fixed 0.0 as its fourth value.
          RankNilWithScore(x._1, x._2, isNil, 0.0)
        })

        FullScoredNilRanking(query, ranking)
      }

      // the list is sorted by the wikifier's ranker score: pick the top-ranked candidate
      val candOpt = rawCands.headOption

      candOpt match {
        case None => {
          System.err.println("Candidate List is empty for query " + q)
          // With no candidates, the entry predicts nothing and its nil-flagged ranking is empty.
          PredictEntry(q, candOpt, () => fullScored(true, q, rawCands))
        }
        // x.head cannot fail here, because the None case has already been matched.
        case x if x.head.source == "wiki" => {
          PredictEntry(q, candOpt, () => fullScored(false, q, rawCands))
        }
        case _ => {
          // A top candidate from any other source leaves the prediction empty but passes its title
          // along as the fourth argument.
          PredictEntry(q, None, () => fullScored(true, q, rawCands), Some(candOpt.head.wikipediaTitle))
        }

      }

    }
    GlobalTimers("trainPipeline").break
    // The cast is unchecked at runtime because of type erasure, so a mismatch shows up only where
    // the predictions are used.
    return dataResults.asInstanceOf[PredictionsType]
  }

  /**
   * Returns the predictions for a test dataset.
   */
  override def predictPipeline(): PredictionsType = {
    val knowledgeBaseSearcher = KnowledgeBaseSearcher.getSearcher
    val galagoCandidateGenerator = new GalagoCandidateGenerator
    var queries = loadTestQueries
    println("Number of queries "+queries.size)
    GlobalTimers("predictPipeline").continue()
    val dataResults = for(q <- queries) yield {
      println("Inside loop Query Id " + q.queryId)
      val candidateMap = WikifierCandidateGenerator.getCandidatesFromWikifier(q.asInstanceOf[TacELQuery2].fullText, q.asInstanceOf[TacELQuery2].queryId,q.asInstanceOf[TacELQuery2].docId,q.asInstanceOf[TacELQuery2].name,q.asInstanceOf[TacELQuery2].enttype)
      println(candidateMap.size+" candidates returned by wikifier")
      // An empty wikifier result skips the document lookups altogether.
      val rawCands = if(candidateMap.isEmpty) Seq().asInstanceOf[Seq[RawEntity]]
      else
        candidateMap.flatMap(cand => {
          println("Inside the wikipedia entity conversion loop :" + cand._1)
          val temp = galagoCandidateGenerator.getDocumentAsEntity(cand._1)
          temp match {
            case Some(tempObj) => {
              Seq(new GalagoWikipediaEntity(tempObj.wikipediaTitle, tempObj.wikipediaId,
                tempObj.metadata, cand._2._1.rankerScore, knowledgeBaseSearcher, tempObj.tacIds).asInstanceOf[RawEntity])
            }
            case None => {
              // candidates without a document in the knowledge base are logged and skipped
              val fw = new FileWriter(new File(ConfInfo.logFile), true)
              fw.write("QueryId-" + q.queryId + ": No wiki doc retrieved for " + cand._1 + "\n")
              fw.close()
              // Returning an empty Seq drops this candidate from the flattened list.
              Seq()
            }
          }
        }).toSeq.sortBy(-_.score)

      println("Scores for the candidates")
      // The map runs only to print each title with its score; its result is discarded.
      rawCands.map(rawCand => {
        println(rawCand.title+":"+rawCand.score)
      })
      //generates scored list from a predicted list of wikipedia entities
      def fullScored(isNil:Boolean, query: RawQuery, predictFullRank: Seq[RawEntity]): FullScoredNilRanking = {

        println("Inside fullScored")
        println("Wikifier Candidates for the query "+query.queryId)
        // pair every entity with its score
        val fullRank: Seq[(RawEntity, Double)] = predictFullRank.map(ranking =>{
          println(ranking.title)
          (ranking, ranking.score)
        })

        // convert to RankNilWithScore
        val ranking: Seq[RankNilWithScore] = fullRank.filter(_ != null).map(x => {
          RankNilWithScore(x._1, x._2, isNil, 0.0)
        })

        FullScoredNilRanking(query, ranking)
      }

      // the list is sorted by the wikifier's ranker score: pick the top-ranked candidate
      val candOpt = rawCands.headOption

      candOpt match {
        case None => {
          System.err.println("Candidate List is empty for query " + q)
          PredictEntry(q, candOpt, () => fullScored(true, q, rawCands))
        }
        case x if x.head.source == "wiki" => {
          println("Inside else candOpt.head.source != \"wiki\"")
          PredictEntry(q, candOpt, () => fullScored(false, q, rawCands))
        }
        case _ => {
          println("Inside if candOpt.head.source != \"wiki\"")
          // The nil entry keeps the top title, just as in trainPipeline.
          PredictEntry(q, None, () => fullScored(true, q, rawCands), Some(candOpt.head.wikipediaTitle))
        }

      }

    }

    GlobalTimers("predictPipeline").break
    return dataResults.asInstanceOf[PredictionsType]
  }




}
