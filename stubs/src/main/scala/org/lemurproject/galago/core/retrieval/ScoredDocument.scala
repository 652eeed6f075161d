// Stand-in for Galago's search result (org.lemurproject.galago.core.retrieval.ScoredDocument),
// written from this project's callers.
package org.lemurproject.galago.core.retrieval

class ScoredDocument(var documentName: String, var rank: Int, var score: Double) {
  override def toString = documentName + " " + rank + " " + score
}
