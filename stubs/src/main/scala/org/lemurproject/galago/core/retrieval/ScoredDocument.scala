// Stand-in for Galago's search result (org.lemurproject.galago.core.retrieval.ScoredDocument),
// written from this project's callers.
package org.lemurproject.galago.core.retrieval

class ScoredDocument(val documentName: String, var rank: Int, val score: Double)
