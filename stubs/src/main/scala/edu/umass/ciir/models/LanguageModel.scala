// Stand-in for edu.umass.ciir.models.LanguageModel of the UMass CIIR libraries, which no registry
// serves; written from this project's callers: a maximum-likelihood model over the n-grams (up to
// maxOrder tokens, joined by a space) of the documents added.
package edu.umass.ciir.models

import scala.collection.mutable

class LanguageModel(maxOrder: Int) {

  class TermEntry(val order: Int) {
    var frequency = 0L
    private var probability = 0.0
    def getProbability(): Double = probability
    private[LanguageModel] def setProbability(p: Double): Unit = probability = p
  }

  private val entries = mutable.HashMap[String, TermEntry]()
  /** number of n-gram positions seen, per order */
  private val positions = new Array[Long](maxOrder + 1)

  /** Counts every n-gram of the document's tokens; with lowercase set, tokens are lower-cased first. */
  def addDocument(tokens: Seq[String], lowercase: Boolean): Unit = {
    val terms = if (lowercase) tokens.map(_.toLowerCase) else tokens
    for (n <- 1 to maxOrder; gram <- terms.sliding(n) if gram.length == n) {
      entries.getOrElseUpdate(gram.mkString(" "), new TermEntry(n)).frequency += 1
      positions(n) += 1
    }
  }

  /** An n-gram's probability is its count over the number of n-gram positions of its order. */
  def calculateProbabilities(): Unit = {
    for (e <- entries.values) e.setProbability(1.0 * e.frequency / positions(e.order))
  }

  /** null for an n-gram never seen */
  def getTermEntry(term: String): TermEntry = entries.getOrElse(term, null)
}
