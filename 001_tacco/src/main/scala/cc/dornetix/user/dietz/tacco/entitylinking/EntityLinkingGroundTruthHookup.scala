/*
 * Declares the ground-truth checks an entity-linking evaluation needs, over abstract query and
 * entity types that each implementation binds to its own classes.
 */
package cc.dornetix.user.dietz.tacco.entitylinking

import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention}

trait EntityLinkingGroundTruthHookup {
  type RawQuery <: DataMention
  type RawEntity <: DataEntity

  def isTrueCandidate(mention:RawQuery, entity:RawEntity):Boolean
  def isCorrect(mention:RawQuery, entity:Option[RawEntity]):Boolean

  def isNilQuery(mention:RawQuery):Boolean
  def isNilAnswer(answer:Option[RawEntity]):Boolean
}
