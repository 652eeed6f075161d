/*
 * Loads serialized co-mention files and supplies their precomputed mention-to-entity and
 * entity-pair features to the neighbor linking model. The trait merges the feature maps of every
 * given scm and turns a requested pair into a feature vector through a memo map whose builder is
 * the matching construct method. The companion object lists a source directory's documents and
 * reads one document's file. Construction fails if any scm carries no entity-pair features.
 */
package cc.dornetix.user.dietz.tacco.entitylinking.loadrun

import cc.dornetix.user.dietz.tacco.features.MemoMap
import cc.dornetix.user.dietz.tacco.util.ConfInfo
import java.io.{File => JFile}
import cc.dornetix.user.dietz.tacco.entitylinking.jink.{EntityNeighborbasedRankStdModelStripped, NeighborhoodLinkingModel}
import cc.factorie._
import cc.dornetix.user.dietz.tacco.entitylinking.prep._
import cc.dornetix.user.dietz.tacco.data.{WikipediaEntity, DataMention, DataEntity, TacELQuery}

/**
 * Load a factorie-comention-model (scm) and run neighbor linking on it.
 */
trait NeighborLoadrun extends NeighborhoodLinkingModel with EntityNeighborbasedRankStdModelStripped {
  def scms: Seq[SerialCoMention[TacELQuery, WikipediaEntity]]

  // scms is read while the trait initializes, so the implementing class must already have it
  // available at that point.
  for (scm <- scms) if (scm.e2eFeatures.isEmpty) throw new Error("NeighborLoadRun needs e2eFeatures in scm")

  /**
   * With toMap, when two scms hold the same pair key, the later scm's entry is the one kept.
   */
  val e2eFeatures = scms.flatMap(scm => scm.e2eFeatures).toMap
  val m2eFeatures = scms.flatMap(scm => scm.m2eFeatures).toMap

  val e2eMemomap = new MemoMap[(DataEntity, DataEntity), LinkFeatureVector](constructE2eFeatureVector)
  val m2eMemomap = new MemoMap[(DataMention, DataEntity), RankFeatureVector](constructM2eFeatureVector)

  def constructE2eFeatureVector(ee: (DataEntity, DataEntity)): LinkFeatureVector = {
    val (entity1, entity2) = ee
    val e1 = entity1.asInstanceOf[WikipediaEntity]
    val e2 = entity2.asInstanceOf[WikipediaEntity]
    // A pair absent from the merged map throws an Error that lists every stored key, one per line.
    val feat = e2eFeatures.get((e1, e2)).getOrElse(throw new Error("can't find (e1=" + e1 + ", e2=" + e2 + ") in e2eMap (" + e2eFeatures.keys.map(k => k._1 + "-" + k._2).mkString("\n") + ") "))

    val vec = new LinkFeatureVector(NeighborLinkingFeatureDimensionDomain) {
      // Once the dimension domain is frozen, feature names it does not know are skipped rather
      // than added to it.
      override def skipNonCategories = domain.dimensionDomain.frozen
    }
    // Null entries in the stored list are ignored; each remaining (name, value) tuple is written
    // into the vector.
    for (tuple <- feat; if (tuple != null)) vec.update(tuple._1, tuple._2)

    vec
  }

  def constructM2eFeatureVector(me: (DataMention, DataEntity)): RankFeatureVector = {
    val (mention, entity) = me
    // The casts mean only TacELQuery and WikipediaEntity pairs can be looked up; other types fail
    // with ClassCastException.
    val q = mention.asInstanceOf[TacELQuery]
    val e = entity.asInstanceOf[WikipediaEntity]
    val feat = m2eFeatures.get((q, e)).getOrElse(throw new Error("can't find (q=" + q + ", e=" + e + ") in m2eMap (" + m2eFeatures.keys.map(k => k._1 + "-" + k._2).mkString("\n") + ") "))

    val vec = new FeatureVectorVariable[String] with RankFeatureVector {
      def domain = RankingFeatureDimensionDomain
      override def skipNonCategories = domain.dimensionDomain.frozen
    }
    for (tuple <- feat; if (tuple != null)) vec.update(tuple._1, tuple._2)

    vec
  }

  /**
   * cands is not used, so the vector depends only on the mention and entity pair.
   */
  override def createFeatureVector(mention: DataMention, entity: DataEntity, cands: Seq[DataEntity]): RankFeatureVector = {
    m2eMemomap.getOrCreate(mention, entity)
  }

  def createEntityPairFeatureVector(entity1: DataEntity, entity2: DataEntity): LinkFeatureVector = {
    e2eMemomap.getOrCreate(entity1, entity2)
  }

  def outputStatistics() {
    for (scm <- scms) {
      val com = scm.comention
      val querySeq = com.toSeq
      // Prints, for each scm, its size and every query string with its candidate count.
      println("comention " + com.size + "  " + querySeq.map(q => q.string + " (cands=" + q.candidateEntities.length + ")").mkString(", "))
    }
  }
}

object NeighborLoadrun {
  def load(docidentifier: DocIdentifier): SerialCoMention[TacELQuery, WikipediaEntity] = {
    // serialComentionPath must end with a separator. Source "s" and docId "d" give <path>s/d.scm.xml,
    // the file of a document's co-mentions that NeighborPrep writes.
    val filename = ConfInfo.serialComentionPath + docidentifier.source + JFile.separator + docidentifier.docId + ".scm.xml"
    CoMentionTacSerializer.read(filename)
  }

  def scan(source: String): Seq[DocIdentifier] = {
    val postfixlen = ".scm.xml".length()
    val dir = new JFile(ConfInfo.serialComentionPath + source + JFile.separator)
    // The message names only the last path component, via getName.
    if (!dir.exists()) throw new Error("SCM Directory does not exist:" + dir.getName() + "  generated from " + ConfInfo.serialComentionPath)

    val files = scala.collection.mutable.ListBuffer[DocIdentifier]()
    for (file <- dir.list()) {
      // Each document file of the source directory, "d7.scm.xml" minus its 8-character postfix
      // gives docId "d7".
      if (file.endsWith(".scm.xml")) {
        // queryId stays empty because the file name holds no query.
        files += DocIdentifier(file.substring(0, file.length() - postfixlen), source, "")
      }
    }

    files.toSeq
  }

  case class DocIdentifier(docId: String, source: String, queryId: String)

}
