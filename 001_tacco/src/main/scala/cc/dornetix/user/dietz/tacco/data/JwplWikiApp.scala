/*
 * Prints the resolved page title for several Wikipedia page ids, looking up the first id three
 * times in a row.
 */
package cc.dornetix.user.dietz.tacco.data

object JwplWikiApp {

  def getWikiEntity(wikiId: Int): Unit = {
    println(s"==== Loading wikipediaId ${wikiId} =====")
    // stringId looks the page up by id, then by the placeholder title "?", and prints the id
    // itself when neither lookup finds a page.
    val e = new JwplWikipediaEntity("?", wikiId, 0.0, Map())
    println(s"stringId = ${e.stringId}")
    println()
  }

  def main(args: Array[String]) {
    getWikiEntity(8424381)
    getWikiEntity(8424381)
    getWikiEntity(8424381)
    getWikiEntity(2990157)
    getWikiEntity(8572498)
    getWikiEntity(4371665)
    getWikiEntity(29273905)
  }

}
