// Stand-in for the Illinois wikifier's Wikipedia data access (CommonSenseWikifier.WikiDataAccess),
// written from this project's callers (tacco.wikifier.CustomWikifier). Instead of the wikifier's
// Wikipedia data it reads a plain list of titles, named by the config key wikipediaTitles.
package CommonSenseWikifier.WikiDataAccess

import CommonSenseWikifier.ProblemRepresentationDatastructures.ParametersAndGlobalVariables

import scala.io.Source

class BasicTitleInfo(titleId: Int) {
  def getTitleId = titleId
}

/** A known Wikipedia title, with its id and categories. */
class WikiData(val title: String, id: Int, val categories: String) {
  val basicTitleInfo = new BasicTitleInfo(id)
}

object ProtobufferBasedWikipediaAccess {
  def retainOnlyAlphaNumericSymbolsAndConvertToLowercase(s: String): String =
    if (s == null) null else s.toLowerCase.replaceAll("[^\\p{L}\\p{N}]+", " ").trim

  /** The words of a text or title (underscores separate words). */
  def words(s: String): Set[String] =
    retainOnlyAlphaNumericSymbolsAndConvertToLowercase(s).split(" ").filter(_.nonEmpty).toSet

  /** The titles file: one title a line, "id TAB title [TAB categories]". */
  lazy val titles: Map[String, WikiData] = {
    val source = Source.fromFile(ParametersAndGlobalVariables.config.getProperty("wikipediaTitles"), "UTF-8")
    try source.getLines().filter(_.trim.nonEmpty).map(_.split("\t")).map(c =>
      c(1) -> new WikiData(c(1), c(0).trim.toInt, if (c.length > 2) c(2) else "")).toMap
    finally source.close()
  }

  private lazy val byWord: Map[String, Seq[WikiData]] =
    titles.values.toSeq.flatMap(t => words(t.title).map(_ -> t)).groupBy(_._1).map { case (w, ts) => w -> ts.map(_._2) }

  def titlesWithWord(word: String): Seq[WikiData] = byWord.getOrElse(word, Seq())
}
