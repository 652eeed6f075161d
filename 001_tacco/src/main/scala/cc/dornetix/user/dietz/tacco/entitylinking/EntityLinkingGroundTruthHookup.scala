package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention}

trait EntityLinkingGroundTruthHookup {
  def isTrueCandidate(mention:DataMention, entity:DataEntity):Boolean
  /**
   * Takes an Option so an absent prediction can still be judged.
   */
  def isCorrect(mention:DataMention, entity:Option[DataEntity]):Boolean

  def isNilQuery(mention:DataMention):Boolean
  def isNilAnswer(answer:Option[DataEntity]):Boolean
}
