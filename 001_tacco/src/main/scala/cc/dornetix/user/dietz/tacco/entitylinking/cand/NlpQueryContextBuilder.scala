package cc.dornetix.user.dietz.tacco.entitylinking.cand

import cc.dornetix.user.dietz.tacco.data.TacELQuery2
import cc.dornetix.user.dietz.tacco.entitylinking.loader.TextNormalizer.normalizeText
import cc.dornetix.user.dietz.tacco.nlp.NlpReader

/**
 * Builds the query context from the NLP extract of the query's document: the alternative names are
 * the mentions of the coreference chains that hold the query name; the other named entities are
 * sorted by their character distance to the nearest mention of the query name (by position in the
 * document when the name is not found).
 */
class NlpQueryContextBuilder {

  def buildContext(query: TacELQuery2): QueryContext = {
    val normName = normalizeText(query.name)
    val (queryChains, otherChains) = NlpReader.getNerSpans(query).partition(_.exists(m => normalizeText(m.text) == normName))
    val queryMentions = queryChains.flatten
    val anchors = queryMentions.filter(m => normalizeText(m.text) == normName).map(_.charBegin)
    def distance(charBegin: Int) = if (anchors.isEmpty) charBegin else anchors.map(a => math.abs(a - charBegin)).min
    val altNames = queryMentions.map(_.text).distinct
    val ners = otherChains.flatten.sortBy(m => distance(m.charBegin)).map(_.text).filter(n => !altNames.contains(n)).distinct
    QueryContext(altNames, ners)
  }
}
