/*
 * An entity attribute holding first, middle and last name as a three-element sequence variable at
 * positions 0, 1 and 2, whose setters record their changes in the given DiffList.
 */
package cc.dornetix.user.dietz.tacco.corefmodel

import cc.factorie._
import cc.factorie.app.nlp.coref._

class FullName(val entity:Entity, f:String, m:String, l:String)
    extends SeqVariable[String](Seq(f,m,l))
    with EntityAttr {
  def setFirst(s:String)(implicit d:DiffList) = update(0, s)
  def setMiddle(s:String)(implicit d:DiffList) = update(1, s)
  def setLast(s:String)(implicit d:DiffList) = update(2, s)
  /**
   * Copies only the parts that differ, so unchanged parts add no diffs.
   */
  def setFullName(that:FullName)(implicit d:DiffList): Unit = {
    if(this.firstName != that.firstName) setFirst(that.firstName)(d)
    if(this.middleName != that.middleName) setMiddle(that.middleName)(d)
    if(this.lastName != that.lastName) setLast(that.lastName)(d)
  }
  def firstName = value(0)
  def middleName = value(1)
  def lastName = value(2)
  def domain = GenericDomain
  override def toString = {
    val result = new StringBuffer
    // Null parts are skipped; a non-empty result ends with a space.
    if(firstName != null) result.append(firstName + " ")
    if(middleName != null) result.append(middleName + " ")
    if(lastName != null) result.append(lastName + " ")
    result.toString
  }
}
