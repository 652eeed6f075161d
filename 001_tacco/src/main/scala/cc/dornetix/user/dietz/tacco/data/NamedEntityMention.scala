package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.features.data.MongoToken

/**
 * Template that represents an entity by its name
 */
trait NamedEntityMention {
  def text: String

  /**
   * Implementers must supply both the raw string and a token sequence.
   */
  def textAsTokens: Seq[MongoToken]
}
