package cc.dornetix.user.dietz.tacco.entitylinking.cand

import cc.dornetix.user.dietz.tacco.data.{ELQuery, TacELQuery2}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext

/**
 * Finds the query's alternative names in its source document without NLP: the name itself, the
 * capitalized phrases (runs of capitalized words on one line) that contain it as whole words ("Clinton" -> "Bill Clinton"), the phrases
 * whose initials spell it ("ABC" -> "American Broadcasting Company") and, for a name of several
 * words, its initials where they stand in the text. The query must be a TacELQuery2.
 */
class NaiveQueryContextBuilder {

  def capitalizedPhrases(text: String): Seq[String] =
    """\p{Lu}[\p{L}\p{N}&'-]*(?:[ \t]+\p{Lu}[\p{L}\p{N}&'-]*)*""".r.findAllIn(text).map(_.replaceAll("[ \t]+", " ")).toSeq

  def initials(words: Seq[String]): String = words.filter(_.nonEmpty).map(_.head).mkString

  def buildContext(query: ELQuery with MentionWithContext): QueryContext = {
    val text = query.asInstanceOf[TacELQuery2].fullText
    val nameWords = query.name.split(" ").filter(_.nonEmpty).toSeq
    val phrases = capitalizedPhrases(text)
    val containing = phrases.filter(p => p.split(" ").toSeq.containsSlice(nameWords))
    val spelling = if (query.name.length > 1 && query.name.forall(_.isUpper)) phrases.filter(p => initials(p.split(" ")) == query.name) else Seq()
    val acronym = initials(nameWords)
    val ownInitials = if (nameWords.length > 1 && phrases.contains(acronym)) Seq(acronym) else Seq()
    QueryContext((Seq(query.name) ++ containing ++ spelling ++ ownInitials).distinct)
  }
}
