package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tackbp.triplestore.TacQuery

/**
 * Entity linking query built from an already created tac query.
 *
 * @param tacQuery : the given tac query
 */

case class TacELQueryFromTac(tacQuery: TacQuery) extends TacELQuery2 {
  /**
   * Fields are read from tacQuery once, at construction.
   */
  val docId = tacQuery.getQueryDocId
  val enttype = tacQuery.getQueryEntType
  val queryId = tacQuery.getQueryId
  val name = tacQuery.getQueryName
  val nodeId = tacQuery.getQueryNodeId
  /**
   * Queries built from a tac query are never nuisance.
   */
  val isNuissance = false
}
