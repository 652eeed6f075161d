/*
 * Case-class exception carrying a filename and its java.util.Date lastModified value.
 */
package cc.dornetix.user.dietz.tacco.nlp

import java.util.Date

case class WaitForExtractionException(filename: String, lastModified: Date) extends Exception {
  
}
