/*
 * Declares an object with no members.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.entitylink

object ComentionQueryLoader {

}
