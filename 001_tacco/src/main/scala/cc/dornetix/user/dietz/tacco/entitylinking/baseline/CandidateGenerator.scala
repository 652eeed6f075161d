/*
 * Declares the lookup that returns candidate entities for a query, given a requested candidate
 * count.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.baseline

trait CandidateGenerator[RawQuery, RawEntity] {
  def findCandidateEntities(query: RawQuery, numCands: Int): Seq[RawEntity]
}
