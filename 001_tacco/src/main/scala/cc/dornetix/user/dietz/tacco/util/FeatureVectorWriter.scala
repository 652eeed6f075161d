/*
 * Appends one SVM-light style line per candidate: the label 1 or 0, a numeric qid, then the
 * vector's active features as 1-based index:value pairs in ascending index order.
 */
package cc.dornetix.user.dietz.tacco.util

import java.io.{FileWriter, File}

import cc.factorie.FeatureVectorVariable

import scala.collection.mutable

class FeatureVectorWriter(val svmInputFileName: String) {
  val qidMap = mutable.Map[String, Int]()

  def writeToFile(featureVector: FeatureVectorVariable[String], isTrueCand: Boolean, qid: String) {

    val svmInputFile = new File(svmInputFileName)
    val fileWriter = new FileWriter(svmInputFile, true)
    try {
      if (isTrueCand) {
        fileWriter.write("1 ")
      } else {
        fileWriter.write("0 ")
      }

      // each new query id gets the next consecutive index
      val qidIdx = qidMap.getOrElseUpdate(qid, qidMap.size + 1)
      fileWriter.write("qid:" + qidIdx + " ")

      val featureRange = featureVector.vector.activeDomain.toList
      fileWriter.write(
        featureRange.sorted.map(featureIndex => featureIndex + 1 + ":" + featureVector.vector(featureIndex)).mkString("", " ", "\n"))
    } finally {
      fileWriter.close()
    }
  }
}
