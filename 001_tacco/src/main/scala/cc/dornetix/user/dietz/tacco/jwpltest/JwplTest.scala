/*
 * Exercises the JWPL Wikipedia API by hand against a configured database. It loads one fixed page
 * and prints its title, id, redirects, categories and inlink counts. It then checks each inlinking
 * page for a link to the title, printing the anchor and its context. Finally it prints the page's
 * outlink anchors grouped by key.
 */
package cc.dornetix.user.dietz.tacco.jwpltest

import java.util

import de.tudarmstadt.ukp.wikipedia.api.{DatabaseConfiguration, Page, Wikipedia}
import de.tudarmstadt.ukp.wikipedia.api.WikiConstants.Language

/**
 * @deprecated Just for My Testing
 */

object JwplTest {

  def main(args: Array[String]) {
    connectToDBTest()
  }

  def connectToDBTest(): Unit = {
    val wiki: Wikipedia = getWikiConnection()

    println("getting page")
    val title: String = "Coronation_of_the_British_monarch"
    val page: Page = wiki.getPage(title)
    //search for a page
    println("page found")

    println(page.getTitle.getPlainTitle)

    println(page.getPageId)
    printSet(page.getRedirects)
    printSet(page.getCategories)
    println(page.getInlinkAnchors.size)
    println(page.getNumberOfInlinks)
    var inLinks: util.Set[Page] = page.getInlinks
    var inLinksIter: util.Iterator[Page] = inLinks.iterator()
    var linksFound: Int = 0
    while (inLinksIter.hasNext) {
      var inLinkPage: Page = inLinksIter.next()
      // getAnchorText returns at the first matching link on a page, so linksFound counts inlinking
      // pages, not links.
      if (getAnchorText(inLinkPage, title))
        linksFound += 1
    }
    println("Links Found: " + linksFound + "\n")
    // A new iterator is needed because the first loop used up the previous one.
    inLinksIter = inLinks.iterator()
    while (inLinksIter.hasNext) {
      print(inLinksIter.next().getTitle.getPlainTitle + " |  ")
    }
    println("")

    var outlinkMap: util.Map[String, util.Set[String]] = page.getOutlinkAnchors
    var keys: util.Iterator[String] = outlinkMap.keySet().iterator()
    while (keys.hasNext) {
      var key: String = keys.next()
      println(key)
      printSet(outlinkMap.get(key), " - ")
    }
  }

  def getAnchorText(page: Page, title: String): Boolean = {
    var pp = page.getParsedPage
    var linksIter = pp.getLinks.iterator()
    while (linksIter.hasNext) {
      var link = linksIter.next()
      // contains is a substring test, so a target that only includes the title also counts as a
      // match.
      if (link.getTarget.contains(title)) {
        println("Title: " + page.getTitle.getPlainTitle)
        println("Anchor: " + link.getText)
        // The anchor text is printed in parentheses between getContext(10, 0) and getContext(0,
        // 10).
        println("Context: " + link.getContext(10, 0) + "(" + link.getText + ")" + link.getContext(0, 10) + "\n")
        return true
      }
    }
    return false
  }

  def printSet(set: util.Set[_]): Unit = {
    printSet(set, "")
  }

  /**
   * The one-argument overload delegates here with an empty prefix, and each element is printed on
   * its own line.
   */
  def printSet(set: util.Set[_], prefix: String): Unit = {
    var iter = set.iterator()
    while (iter.hasNext) {
      var v = iter.next()
      println(prefix + v)
    }
  }

  def getWikiConnection(): Wikipedia = {
    // configure the database connection parameters
    val dbConfig = new DatabaseConfiguration()
    dbConfig.setHost("localhost")
    dbConfig.setDatabase("jwpl")
    dbConfig.setUser("root")
    dbConfig.setPassword("DB_PASSWORD")
    dbConfig.setLanguage(Language.english)

    // Create a new Wikipedia object
    println("creating new wiki")
    val wiki = new Wikipedia(dbConfig)
    println("created wiki")
    return wiki
  }

}
