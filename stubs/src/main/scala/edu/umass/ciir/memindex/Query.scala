// Stand-in for the UMass CIIR memindex query (edu.umass.ciir.memindex.Query), written from this
// project's callers: a query id, the query text and the number of results wanted.
package edu.umass.ciir.memindex

class Query(queryId: String, val text: String, val numResults: Int)
