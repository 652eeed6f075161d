/*
 * Collects debug text in insertion order. Each query adds a header, its ground truth name,
 * indented candidate titles and ids, and a blank separator line. output replays every collected
 * line to the given printer.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.eval

import cc.dornetix.user.dietz.tacco.data.{ELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.CandEntity

import scala.collection.mutable

class CandidateDebugger {

  val ex = new mutable.ListBuffer[String]

  def addQueryCands(q:ELQuery, kbName:String, cands:Seq[CandEntity]) {
    ex += q.name +" " + q.docId + " " + q.queryId
    ex += "Ground Truth: " + kbName
    ex += "Candidates: "
    for(c <- cands){
      // Throws ClassCastException if a candidate's data is not a WikipediaEntity.
      val entity = c.data.asInstanceOf[WikipediaEntity]
      ex += "    " + entity.wikipediaTitle + " " + entity.wikipediaId
    }
    ex += ""
  }

  def addLine(line:String): Unit ={
    ex += line
  }

  def output(printer: String => Unit): Unit = {
    for(str <- ex) {
      printer(str)
    }
  }

}
