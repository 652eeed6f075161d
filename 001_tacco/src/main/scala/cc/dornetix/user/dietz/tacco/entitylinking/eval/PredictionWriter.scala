/*
 * Writes entity-linking predictions as tab-separated lines of query id, answer id and entity type,
 * with missing answers written as NIL identifiers. AbstractPredictionWriter turns (query, entity,
 * cluster) triples into PredictionTuples and writes them out. NilNumberGenerator supplies the NIL
 * numbers from mutable per-instance state, so a key seen again on the same object reuses its
 * number across calls. PredictionWriter takes its query and entity types from a pipeline hookup,
 * while the rewriter objects convert "EL" lines of an existing file and refuse to overwrite.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.eval

import java.io._

import cc.dornetix.user.dietz.tacco.data.{TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.BasicTacPipelineHookup

import scala.collection.mutable
import scala.io.Source

trait AbstractPredictionWriter {
  type RawQuery <: TacELQuery
  type RawEntity <: WikipediaEntity

  case class PredictionTuple(queryId: String, aid: Option[String], qenttype: String, qname: String, nilcluster: String)

  def nextNilNumber(qname:String):String
  def removeFileIfExists:Boolean = true

  def printPredictionOutput(predictions: Seq[(RawQuery, Option[RawEntity], Option[String])], filename: String): Unit = {
    // Null entries are dropped, a missing entity becomes None so a NIL id is written later, and a
    // missing cluster becomes "", which makes the query name the NIL key.
    val tuples = predictions.filter(_ != null).map { case (q, a, c) =>
      val aid = a match {
        case None => None
        case Some(e) => Some(e.tacId)
      }
      PredictionTuple(q.queryId, aid, q.enttype, q.name, c.getOrElse(""))
    }
    printPredictionOutputString(tuples, filename)
  }

  def printPredictionOutputString(predictions: Seq[PredictionTuple], filename: String): Unit = {
    val f = new File(filename)
    if (f.exists()) {
      if(removeFileIfExists)
        f.delete()
      else
        throw new RuntimeException("File " + f.getAbsolutePath + " already exists -- abort.")
    }
    val w = new FileWriter(f)
    try for (tuple <- predictions.filter(_ != null)) {
      // Cluster keys get "##" and name keys get "--", so a cluster and a query name with the same
      // text get different numbers; for example, the first new key "##c7" yields "NIL001".
      val aid = tuple match {
        case PredictionTuple(qid, None, enttype, qname, ncluster) =>
           "NIL" + nextNilNumber(if (ncluster.length > 0) "##" + ncluster else "--" + qname)
        case PredictionTuple(qid, Some(a), enttype, qname, ncluster) =>
           a
      }
      w.write(tuple.queryId + "\t" + aid + "\t" + tuple.qenttype + "\n")
    } finally w.close()
  }
}

trait NilNumberGenerator extends AbstractPredictionWriter{
  var lastNil = 0
  var queryNameToNilNumber = new mutable.HashMap[String,Int]()

  /**
   * A stored key returns its number; a new key increments lastNil and wraps after 999 to 1, so the
   * 1000th distinct key gets 001 again, the same as the first.
   */
  def nextNilNumber(qname:String):String = queryNameToNilNumber.get(qname) match {
    case None =>
      lastNil += 1
      // wrap around so that nil numbers stay within three digits
      if(lastNil > 999){
        lastNil = 1
      }
      queryNameToNilNumber += (qname -> lastNil)
      "%03d".format(lastNil)
    case Some(oldNil) =>
      "%03d".format(oldNil)
  }
}

class PredictionWriter[T <: BasicTacPipelineHookup](val hookup:T) extends AbstractPredictionWriter with NilNumberGenerator {
  type RawQuery = hookup.RawQuery
  type RawEntity = hookup.RawEntity
}

object PredictionRewriter extends AbstractPredictionWriter with NilNumberGenerator {
  /**
   * Declared as a val, so an existing output file raises a RuntimeException instead of being
   * deleted.
   */
  override val removeFileIfExists = false
  def rewrite(evalFile: String, predictionFile: String): Unit = {
    val evalF = new File(evalFile)
    println("converting file " + evalF.getAbsolutePath)
    val source = Source.fromFile(evalF)
    // Column 0 is the query id and column 2 the prediction, with "nil" in any case mapped to None;
    // the query id also serves as the name, so each NIL query gets its own number.
    val pred = for(line <- source.getLines(); if(line.startsWith("EL"))) yield {
      val chunks = line.split("\t")
      val queryId = chunks(0)
      val predict = chunks(2)
      val predictOut = if(predict.equalsIgnoreCase("nil")) None else Some(predict)
      PredictionTuple(queryId, predictOut, "UNK", queryId, "")
    }
    try printPredictionOutputString(pred.toSeq, predictionFile) finally source.close()
  }

  def main(args: Array[String]) = {
    // Both paths come from JVM system properties, not from args.
    val infile = System.getProperty("infile")
    val outfile = System.getProperty("outfile")
    println("rewriting " + infile + " to " + outfile)
    rewrite(infile,outfile)
  }
}

/**
 * Runs the same conversion as PredictionRewriter, but keeps its own NIL counter and map.
 */
object XXXWriter extends AbstractPredictionWriter with NilNumberGenerator {
  override val removeFileIfExists = false
  def rewrite(evalFile: String, predictionFile: String): Unit = {
    val evalF = new File(evalFile)
    println("converting file " + evalF.getAbsolutePath)
    val source = Source.fromFile(evalF)
    val pred = for(line <- source.getLines(); if(line.startsWith("EL"))) yield {
      val chunks = line.split("\t")
      val queryId = chunks(0)
      val predict = chunks(2)
      val predictOut = if(predict.equalsIgnoreCase("nil")) None else Some(predict)
      PredictionTuple(queryId, predictOut, "UNK", queryId, "")
    }
    try printPredictionOutputString(pred.toSeq, predictionFile) finally source.close()
  }
}
