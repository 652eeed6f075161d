/*
 * Plain case-class TAC query whose groundTruthWikiTitleOption can override the map-based ground
 * truth.
 */
package cc.dornetix.user.dietz.tacco.data

case class TacELQueryImpl(docId: String, enttype: String, queryId: String, name: String, nodeId: String, isNuissance: Boolean = false, override val groundTruthWikiTitleOption: Option[Option[String]] = None) extends TacELQuery2
