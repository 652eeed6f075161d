package cc.dornetix.user.dietz.tacco.entitylinking.cand

/**
 * What a context builder finds about a query in its source document: the other names the query's
 * entity goes by there, and the document's named entities, closest to the query first.
 */
case class QueryContext(altNames: Seq[String], allNersSorted: Seq[String] = Seq())
