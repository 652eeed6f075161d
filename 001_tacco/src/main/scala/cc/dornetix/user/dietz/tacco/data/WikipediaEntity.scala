/*
 * Describes a Wikipedia article as an entity that mentions can be linked to. It carries the
 * article's identifiers, metadata, text and tokens. Its document id and display name come from the
 * underscore-separated title, and two entities count as the same when their title and source
 * agree.
 */
package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext

trait WikipediaEntity extends DataEntity with MentionWithContext {

  def title: String
  def wikipediaId: Int
  def wikipediaTitle: String
  def metadata: Map[String, String]

  def tacId: String
  def tacIds: Seq[String]

  def stringId: String

  /** The article's text. */
  def fullText: String
  /** The article's tokens, as TextNormalizer.contextPlainFromString gives them. */
  def tokens: Seq[String]

  def docId = wikipediaTitle
  /**
   * For example, the title "New_York_City" gives the name "New York City".
   */
  def name = wikipediaTitle.replaceAll("_", " ")

  override def toString: String = s"$wikipediaTitle ($wikipediaId)"
  /**
   * Hashes the same two fields that equals compares, so entities that are equal get equal hash
   * codes in hashed collections.
   */
  override def hashCode: Int = s"$source $wikipediaTitle".hashCode
  // entities are identical when title and source agree
  override def equals(that: Any): Boolean = that match {
    case other: WikipediaEntity =>
      wikipediaTitle == other.wikipediaTitle && source == other.source
    case _ => false
  }

  def score: Double
}
