/*
 * Plain case-class query that carries the WiliDocument it came from.
 */
package cc.dornetix.user.dietz.tacco.data

case class WiliQueryImpl(docId: String, queryId: String, name: String, nodeId: String, wilidoc: WiliDocument) extends WiliELQuery
