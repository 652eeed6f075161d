/*
 * Exposes a page's category, disambiguation and redirect lists as string sequences.
 */
package cc.dornetix.user.dietz.tacco.data

trait WikipediaDoc {
  def category : Seq[String]
  
  def disambiguation : Seq[String]
  
  def redirect : Seq[String]
}
