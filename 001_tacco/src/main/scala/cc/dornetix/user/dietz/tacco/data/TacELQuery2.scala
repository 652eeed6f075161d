/*
 * Gives TAC queries their defaults: ground truth comes from an override or from the TAC-id map,
 * and context terms and full text load lazily from the file mapped from docId. The companion holds
 * one shared Redis connection, and shutdown closes it.
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.data.IdMap.tacId2WikiTitleMap
import cc.dornetix.user.dietz.tacco.data.TacFileMap.docIdToFilenameMap
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo.sourceDir

trait TacELQuery2 extends TacELQuery {
  // If this is specified, it will be used as ground truth
  def groundTruthWikiTitleOption: Option[Option[String]] = None
  /**
   * Some(None) forces no ground truth, while None falls back to looking up nodeId.
   */
  lazy val groundTruthWikiTitle = if (groundTruthWikiTitleOption.isDefined) groundTruthWikiTitleOption.get else tacId2WikiTitleMap.get(nodeId)
  def getFileName = sourceDir + docIdToFilenameMap(docId)
  lazy val contextTerms = cc.dornetix.user.dietz.tacco.entitylinking.loader.XmlLoader.contextViaTacSource(getFileName)
  lazy val fullText = cc.dornetix.user.dietz.tacco.entitylinking.loader.XmlLoader.fullTextViaTacSource(getFileName)
}

object TacELQuery2 {
  val jedisConn = new JedisConnection
  def shutdown: Unit = jedisConn.disconnect
}
