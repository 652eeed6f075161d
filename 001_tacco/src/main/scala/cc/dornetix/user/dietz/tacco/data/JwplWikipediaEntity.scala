package cc.dornetix.user.dietz.tacco.data

import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer
import de.tudarmstadt.ukp.wikipedia.api.Page
import de.tudarmstadt.ukp.wikipedia.api.exception.WikiPageNotFoundException

class JwplWikipediaEntity(val title: String, val wikipediaId: Int, val rankingScore: Double, val metadata: Map[String, String]) extends WikipediaEntity {
  /** Returns string to refer to data source. */
  override val source: String = "wiki"

  /** Returns the score of the entity in the respective query/candidate sample. */
  override val score: Double = rankingScore

  /** Returns Seq of KB-IDs for the underlying entity. */
  override def tacIds: Seq[String] = Seq(tacId)

  /**
   * The pooled connection goes back to the pool before the page is returned or any error is
   * rethrown.
   */
  def jwplPageByTitle(): Page = {
    val wiki = JwplConnectionPool.fetchWiki()
    try {
      val page = wiki.getPage(title)
      JwplConnectionPool.releaseWiki(wiki)
      page
    } catch {
      case e: WikiPageNotFoundException =>
        System.err.println(s"jwplPageByTitle() with $title triggered: " + e.toString)
        JwplConnectionPool.releaseWiki(wiki)
        throw e
      case e: Throwable =>
        JwplConnectionPool.releaseWiki(wiki)
        throw e
    }
  }

  /** get jwpl page reference */
  def jwplPageById(): Page = {
    val wiki = JwplConnectionPool.fetchWiki()
    try {
      val page = wiki.getPage(wikipediaId)
      JwplConnectionPool.releaseWiki(wiki)
      page
    } catch {
      case e: WikiPageNotFoundException =>
        System.err.println(s"jwplPageById() with $wikipediaId triggered: " + e.toString)
        // Released before the fallback, which fetches its own connection from the pool.
        JwplConnectionPool.releaseWiki(wiki)
        // Falls back to a title lookup when the id is not found; if the title is also missing,
        // that WikiPageNotFoundException reaches the caller.
        jwplPageByTitle()
      case e: Throwable =>
        JwplConnectionPool.releaseWiki(wiki)
        throw e
    }
  }

  /** get jwpl page reference */
  def jwplPage(): Page = jwplPageById()

  /** Returns true if page reference exists */
  def checkExists(): Boolean = try {
    // Yields false only when both the id lookup and the title lookup fail.
    jwplPage()
    true
  } catch {
    case e: WikiPageNotFoundException => false
  }

  /** Returns the article's plain text content */
  def articleTextContent: String = try {
    jwplPage().getPlainText
  } catch {
    // A missing page or a null yields an empty string, so callers cannot tell a missing page from
    // empty text.
    case e: WikiPageNotFoundException =>
      System.err.println(s"articleTextContent ${wikipediaId} triggered: " + e.toString)
      e.printStackTrace()
      ""
    case e: NullPointerException =>
      System.err.println(s"articleTextContent ${wikipediaId} triggered: " + e.toString)
      e.printStackTrace()
      ""
  }

  /** Returns the article's raw markup text */
  def articleXmlMarkup: String = try {
    jwplPage().getText
  } catch {
    case e: WikiPageNotFoundException =>
      System.err.println(s"articleXmlMarkup ${wikipediaId} triggered: " + e.toString)
      e.printStackTrace()
      ""
    case e: NullPointerException =>
      System.err.println(s"articleXmlMarkup ${wikipediaId} triggered: " + e.toString)
      e.printStackTrace()
      ""
  }

  /** Returns the document's full tokenized text with stopword and punctuation filters applied. */
  override def tokens: Seq[String] = {
    // Tokenizes whatever fullText returns, so a missing page gives the tokens of an empty string.
    TextNormalizer.contextPlainFromString(fullText)
  }

  /** Returns the document's full text if available. */
  override def fullText: String =
    try {
      jwplPage().getPlainText
    } catch {
      case e: WikiPageNotFoundException =>
        System.err.println(s"fullText ${wikipediaId} triggered: " + e.toString)
        e.printStackTrace()
        ""
      case e: NullPointerException =>
        System.err.println(s"fullText ${wikipediaId} triggered: " + e.toString)
        e.printStackTrace()
        ""
    }

  /** Returns the entity's page title. */
  override def wikipediaTitle: String = title.replaceAll(" ", "_")

  /** Returns the TAC KB id if available. */
  override def tacId: String = "unknown"

  /** Return the entity's page title*/
  override def stringId: String = try {
    jwplPage().getTitle.getPlainTitle
  } catch {
    case e: WikiPageNotFoundException =>
      System.err.println(s"stringId ${wikipediaId} triggered: " + e.toString)
      e.printStackTrace()
      // Falls back to the numeric id as text, so 8424381 gives "8424381".
      wikipediaId.toString
    case e: NullPointerException =>
      System.err.println(s"stringId ${wikipediaId} triggered: " + e.toString)
      e.printStackTrace()
      wikipediaId.toString
  }
}
