/*
 * Unchecked exception whose only payload is the message passed to RuntimeException.
 */
package cc.dornetix.user.dietz.tacco.features

case class InvalidFeatureValueException(msg: String) extends RuntimeException(msg)
