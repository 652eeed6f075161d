/*
 * Declares an empty class with no members or behavior.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline.exp

class TacGalagoNilClassification {

}
