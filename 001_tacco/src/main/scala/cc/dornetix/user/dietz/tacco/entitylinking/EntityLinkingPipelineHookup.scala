/*
 * Adds the steps an entity-linking pipeline needs on top of the ground-truth checks: loading train
 * and test queries, finding candidate entities for a mention, and writing predictions to a path.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.features.mention2kbentity.FeatureRedisConnectionPool

trait EntityLinkingPipelineHookup extends EntityLinkingGroundTruthHookup {
  def loadTrainQueries: Seq[RawQuery]
  def loadTestQueries: Seq[RawQuery]

  def findCandidateEntities(mention:RawQuery, numCands:Int):Seq[RawEntity]

  def printPredictionOutput(outputs:Seq[(RawQuery,Option[RawEntity],Option[String])], outputPath:String):Unit

  /**
   * Disconnects the shared FeatureRedisConnectionPool, so call it only after all feature lookups
   * are done.
   */
  def shutdown: Unit = {
    FeatureRedisConnectionPool.disconnect
  }
}
