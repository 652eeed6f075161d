/*
 * A trait requiring only an ner string from implementers.
 */
package cc.dornetix.user.dietz.tacco.data

trait KBEntityMention {
  def ner: String;
}
