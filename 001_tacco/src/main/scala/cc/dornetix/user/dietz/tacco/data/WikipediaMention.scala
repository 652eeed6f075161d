/*
 * An article mention that also gives its page and an optional link target.
 */
package cc.dornetix.user.dietz.tacco.data

trait WikipediaMention extends ArticleMention {
  def anchorLinkTo: Option[NamedEntityMention]
  def wikiDoc : WikipediaDoc
}
