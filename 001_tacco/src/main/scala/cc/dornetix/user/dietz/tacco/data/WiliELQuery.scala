/*
 * Ground truth is the nodeId itself, and context terms and full text call the document's loaders
 * again on each access.
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs

trait WiliELQuery extends ELQuery with MentionEntityPairs.MentionWithContext {
  override val source = "wili"
  def groundTruthWikiTitle = Some(nodeId)
  def wilidoc: WiliDocument
  def contextTerms = wilidoc.contextTermLoader()
  def fullText = wilidoc.fullTextLoader()
}
