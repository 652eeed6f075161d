/*
 * Case-class exception carrying only a filename; equality and pattern matching use that field.
 */
package cc.dornetix.user.dietz.tacco.nlp

case class NeedExtractionException(filename: String) extends Exception {
  
}
