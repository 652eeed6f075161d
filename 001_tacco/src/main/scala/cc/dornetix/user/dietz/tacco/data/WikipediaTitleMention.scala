/*
 * A named-entity mention that also exposes its Wikipedia document.
 */
package cc.dornetix.user.dietz.tacco.data

trait WikipediaTitleMention extends NamedEntityMention {
  def wikiDoc : WikipediaDoc
}
