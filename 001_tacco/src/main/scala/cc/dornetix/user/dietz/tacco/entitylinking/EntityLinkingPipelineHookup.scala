package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention}
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.FeatureRedisConnectionPool

trait EntityLinkingPipelineHookup extends EntityLinkingGroundTruthHookup {
  def loadTrainQueries: Seq[DataMention]
  def loadTestQueries: Seq[DataMention]

  def findCandidateEntities(mention:DataMention, count:Int):Seq[DataEntity]

  def printPredictionOutput(outputs:Seq[(DataMention,Option[DataEntity],Option[String])], outputPath:String):Unit

  /**
   * Disconnects the single FeatureRedisConnectionPool object, so every user of that pool loses its
   * connections; call it last.
   */
  def shutdown: Unit = {
    FeatureRedisConnectionPool.disconnect
  }
}
