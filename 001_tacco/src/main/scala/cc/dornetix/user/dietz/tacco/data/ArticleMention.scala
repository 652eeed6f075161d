package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.features.MentionContext

/**
 * Template class for an entity mention in an article.
 * The article can be Wikipedia, News, Web, ...
 */
trait ArticleMention extends NamedEntityMention {
  def docId : String

  def ner : String

  /**
   * This is the same MentionContext type that the pair feature cache keys on.
   */
  def contextTokens: MentionContext
}
