/*
 * Judges entity-linking predictions for TAC queries against Wikipedia entities. A query whose node
 * id starts with "nil" in any letter case has no answer, and only an empty or nil-tagged
 * prediction matches it. Any other query needs a predicted entity whose title equals the query's
 * ground-truth Wikipedia title.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.EntityLinkingGroundTruthHookup

/**
 * TacWikiGroundTruthHookup: ground truth for TAC queries linked to Wikipedia entities.
 *
 */
object TacWikiGroundTruthHookup extends EntityLinkingGroundTruthHookup {
  type RawQuery = TacELQuery
  type RawEntity = WikipediaEntity

  def isNilQuery(query: TacELQuery): Boolean = {
    query.nodeId.toLowerCase.startsWith("nil")
  }

  def isNilAnswer(predictedEntity: Option[WikipediaEntity]): Boolean = {
    predictedEntity match {
      case None =>
        true
      case Some(entity) =>
        // An entity tagged as nil, e.g. tacId "NIL0042", counts the same as no prediction.
        entity.tacId.toLowerCase.startsWith("nil")
    }
  }

  def isCorrect(query: TacELQuery, predictedEntity: Option[WikipediaEntity]): Boolean = {
    if (isNilQuery(query)) {
      isNilAnswer(predictedEntity)
    } else {
      predictedEntity match {
        case None =>
          false
        case Some(entity) =>
          isTrueCandidate(query, entity)
      }
    }
  }

  def isTrueCandidate(query: TacELQuery, candidate: WikipediaEntity): Boolean = {
    if (isNilQuery(query)) {
      false
    } else {
      query.groundTruthWikiTitle match {
        case Some(x) =>
          candidate.wikipediaTitle == x
        case None =>
          // A missing ground-truth title is reported on stderr and the candidate counts as wrong,
          // so evaluation does not stop.
          System.err.println("tacId2WikiTitleMap lookup for tacId " + query.nodeId + " failed.")
          false
      }
    }
  }
}
