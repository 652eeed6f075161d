package cc.dornetix.user.dietz.tacco.entitylinking.prep

import scala.xml.{Node, NodeSeq, Text, XML}

import cc.dornetix.user.dietz.tacco.data.{DocumentEntityMention, TacELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.{CandEntity, CoMentions, QueryMention}
import cc.dornetix.user.dietz.tacco.nlp.NlpData.{NlpXmlMention, Token}

/**
 * Writes a SerialCoMention to an XML file (.scm.xml) and reads it back. Each query, entity and
 * query mention is written once and referred to by number, so what is read back is shared: the
 * keys of the feature maps are the data of the query mentions and of their candidates, all built
 * through DeserialFactories (candidates as GalagoWikipediaEntity), and every query mention read
 * holds the co-mention set read with it. A query mention's string is its query id, a candidate's
 * string its Wikipedia title.
 */
class CoMentionSerializer[Q <: TacELQuery, E <: WikipediaEntity] {
  val factory = new DeserialFactories[Q, E]

  private def numbered[T](xs: Seq[T]): Map[T, String] = xs.distinct.zipWithIndex.map { case (x, i) => x -> i.toString }.toMap

  private def features(map: Map[String, Double]) = map.map { case (k, v) => <f n={k} v={v.toString}/> }

  private def nlp(m: TacELQuery): NodeSeq = m match {
    case d: DocumentEntityMention => val x = d.nlpData
      <nlp text={x.mentionText} sentenceId={x.sentenceId.toString} isRepresentative={x.isRepresentative.toString}
           tokenStart={x.tokenStart.toString} tokenEnd={x.tokenEnd.toString} charBegin={x.charBegin.toString} charEnd={x.charEnd.toString}>{
        x.tokens.map(t => <token word={t.word} ner={t.ner} pos={t.pos} trueCased={t.trueCased} charBegin={t.charBegin.toString} charEnd={t.charEnd.toString}/>)
      }</nlp>
    case _ => NodeSeq.Empty
  }

  def write(filename: String, scm: SerialCoMention[Q, E]): Unit = {
    val qms = (scm.queryMentions ++ scm.comention).distinct
    val qmIds = numbered(qms)
    val mentions = numbered(qms.map(_.data.asInstanceOf[TacELQuery]) ++ scm.m2eFeatures.map(_._1._1))
    val entities = numbered(qms.flatMap(qm => qm.candidateEntities.map(_.data) ++ (if (qm.hasGroundTruthAnswer) Seq(qm.groundTruthAnswer.data) else Seq())).map(_.asInstanceOf[WikipediaEntity]) ++
      scm.m2eFeatures.map(_._1._2) ++ scm.e2eFeatures.flatMap { case ((e1, e2), _) => Seq(e1, e2) })
    val xml = <scm docId={scm.docId} source={scm.source}>{
      mentions.toSeq.sortBy(_._2.toInt).map { case (m, id) =>
        <mention id={id} queryId={m.queryId} docId={m.docId} name={m.name} enttype={m.enttype} nodeId={m.nodeId}
                 isNuissance={m.isNuissance.toString} groundTruth={m.groundTruthWikiTitle.map(Text(_))}>{nlp(m)}</mention>
      }}{
      entities.toSeq.sortBy(_._2.toInt).map { case (e, id) =>
        <entity id={id} wikipediaId={e.wikipediaId.toString} title={e.wikipediaTitle} tacIds={e.tacIds.mkString(" ")} score={e.score.toString} source={e.source}/>
      }}{
      qms.map(qm => <querymention id={qmIds(qm)} mention={mentions(qm.data.asInstanceOf[TacELQuery])} isNuissance={qm.isNuissance.toString}
                                  truth={if (qm.hasGroundTruthAnswer) Some(Text(entities(qm.groundTruthAnswer.data.asInstanceOf[WikipediaEntity]))) else None}>{
        qm.candidateEntities.map(c => <cand entity={entities(c.data.asInstanceOf[WikipediaEntity])}/>)
      }</querymention>)}{
      scm.queryMentions.map(qm => <query ref={qmIds(qm)}/>)}{
      scm.comention.map(qm => <comention ref={qmIds(qm)}/>)}{
      scm.m2eFeatures.map { case ((q, e), map) => <m2e mention={mentions(q)} entity={entities(e)}>{features(map)}</m2e> }}{
      scm.e2eFeatures.map { case ((e1, e2), map) => <e2e e1={entities(e1)} e2={entities(e2)}>{features(map)}</e2e> }
    }</scm>
    XML.save(filename, xml, "UTF-8", xmlDecl = true)
  }

  def read(filename: String): SerialCoMention[Q, E] = {
    val root = XML.loadFile(filename)
    def a(n: Node, key: String) = (n \ ("@" + key)).text
    def int(n: Node, key: String) = a(n, key).toInt
    def readFeatures(n: Node) = (n \ "f").map(f => a(f, "n") -> a(f, "v").toDouble).toMap
    def readNlp(n: Node) = NlpXmlMention(a(n, "text"),
      (n \ "token").map(t => Token(a(t, "word"), a(t, "ner"), a(t, "pos"), a(t, "trueCased"), int(t, "charBegin"), int(t, "charEnd"))),
      int(n, "sentenceId"), a(n, "isRepresentative").toBoolean, int(n, "tokenStart"), int(n, "tokenEnd"), int(n, "charBegin"), int(n, "charEnd"))

    val mentions = (root \ "mention").map(n => a(n, "id") -> factory.deserialQuery(a(n, "queryId"), a(n, "docId"), a(n, "name"),
      a(n, "enttype"), a(n, "nodeId"), a(n, "isNuissance").toBoolean, n.attribute("groundTruth").map(_.text), (n \ "nlp").headOption.map(readNlp))).toMap
    val entities = (root \ "entity").map(n => a(n, "id") -> factory.deserialEntity(a(n, "id"), int(n, "wikipediaId"), a(n, "title"),
      a(n, "tacIds").split(" ").filter(_.nonEmpty), a(n, "score").toDouble, a(n, "source"))).toMap
    def cand(id: String) = new CandEntity(entities(id).wikipediaTitle, entities(id))
    val qms = (root \ "querymention").map(n => a(n, "id") -> new QueryMention(mentions(a(n, "mention")).queryId, mentions(a(n, "mention")),
      n.attribute("truth").map(t => cand(t.text)), (n \ "cand").map(c => cand(a(c, "entity"))), a(n, "isNuissance").toBoolean)).toMap
    val comention = CoMentions.buildFrom((root \ "comention").map(n => qms(a(n, "ref"))))
    qms.values.foreach(_.setCoMentionSet(comention))

    new SerialCoMention[Q, E](a(root, "docId"), a(root, "source"), (root \ "query").map(n => qms(a(n, "ref"))), comention,
      (root \ "m2e").map(n => (mentions(a(n, "mention")), entities(a(n, "entity"))) -> readFeatures(n)),
      (root \ "e2e").map(n => (entities(a(n, "e1")), entities(a(n, "e2"))) -> readFeatures(n)))
  }
}

/** Reads the files of the TAC queries. */
object CoMentionTacSerializer extends CoMentionSerializer[TacELQuery, WikipediaEntity]
