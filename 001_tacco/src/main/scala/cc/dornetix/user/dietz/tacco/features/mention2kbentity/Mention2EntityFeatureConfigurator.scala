/*
 * Computes features for one mention and candidate entity by running whichever feature groups the
 * boolean switches enable. A concrete class supplies the switches. Each group is a lazily built
 * FeatureSetup that writes through this generator's addFeature and addValueFeature, so all groups
 * feed one sink. generateFeature casts the generic mention and entities to the concrete types each
 * group needs and then calls the groups in a fixed order.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data._
import cc.dornetix.user.dietz.tacco.entitylinking.baseline.MentionEntityPairs.MentionWithContext
import cc.dornetix.user.dietz.tacco.features.{FeatureGenerator, FeatureSetup}
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.GalagoEntityLinkingFeatureLib.GalagoEntityLinkingFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.LLCSurfaceEntityLinking.LLCSurfaceEntityLinkingFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.NusEntityLinkingFeatureLib.NusEntityLinkingFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.PseudoFeatureLib.PseudoEntityLinkingFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.UMassCorefEntityLinkingFeatureLib.UMassCorefEntityLinkingFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.UMassNoNLPEntityLinkingFeatureLib.UMassNoNLPLinkingFeatures
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.UmassQueryNlpEntityLinkingFeaturesLib.UmassQueryNlpEntityLinkingFeatures

trait Mention2EntityFeatureConfigurator extends Mention2EntityFeatureTrait with FeatureGenerator {
  val nus: Boolean
  val llc: Boolean
  val galago: Boolean
  val umassnlp: Boolean
  val nonlp: Boolean
  val umasscoref: Boolean
  val umasspseudo: Boolean
  val wikifier: Boolean

  /**
   * A group is built on first use, so a group whose switch stays false never gets an instance;
   * once built, the same instance serves every later call.
   */
  lazy val nusFeatures = new FeatureSetup(addFeature, addValueFeature) with NusEntityLinkingFeatures
  lazy val llcFeatures = new FeatureSetup(addFeature, addValueFeature) with LLCSurfaceEntityLinkingFeatures
  lazy val galagoFeatures = new FeatureSetup(addFeature, addValueFeature) with GalagoEntityLinkingFeatures
  lazy val umassQueryNlpFeatures = new FeatureSetup(addFeature, addValueFeature) with UmassQueryNlpEntityLinkingFeatures
  lazy val noNlpFeatures = new FeatureSetup(addFeature, addValueFeature) with UMassNoNLPLinkingFeatures
  lazy val umassCorefFeatures = new FeatureSetup(addFeature, addValueFeature) with UMassCorefEntityLinkingFeatures
  lazy val umassPseudoFeatures = new FeatureSetup(addFeature, addValueFeature) with PseudoEntityLinkingFeatures

  /**
   * If every switch is false, nothing is emitted. Groups run in the order nus, llc, galago,
   * umassnlp, nonlp, umasscoref, umasspseudo. In a sink that keeps one value per key, a later
   * group's write to a key replaces the earlier value.
   */
  def generateFeature(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Unit = {
    if (nus) {
      // Callers must pass a mention and entities of the concrete types named in these casts; an
      // object of another class raises a ClassCastException rather than being skipped.
      nusFeatures.generateNusEntityLinkingFeatures(mention.asInstanceOf[ELQuery with MentionWithContext], entity.asInstanceOf[WikipediaEntity], otherCands.map(_.asInstanceOf[WikipediaEntity]))
    }
    if (llc) {
      // LLC surface features use only the mention and this candidate, not the other candidates.
      llcFeatures.generateSurfaceLLCFeatures(mention.asInstanceOf[ELQuery], entity.asInstanceOf[WikipediaEntity])
    }
    if (galago) {
      // Here every candidate must be a GalagoWikipediaEntity; because of erasure, the type
      // argument in the cast is not checked at run time.
      galagoFeatures.generateGalagoEntityLinkingFeatures(mention.asInstanceOf[ELQuery with MentionWithContext], entity.asInstanceOf[GalagoWikipediaEntity[ELQuery with MentionWithContext]], otherCands.map(_.asInstanceOf[GalagoWikipediaEntity[ELQuery with MentionWithContext]]))
    }
    if (umassnlp) {
      umassQueryNlpFeatures.generateUMassQueryNlpEntityLinkingFeatures(mention.asInstanceOf[ELQuery with MentionWithContext], entity.asInstanceOf[WikipediaEntity], otherCands.map(_.asInstanceOf[WikipediaEntity]))
    }
    if (nonlp) {
      noNlpFeatures.generateUMassEntityLinkingFeatures(mention.asInstanceOf[ELQuery with MentionWithContext], entity.asInstanceOf[WikipediaEntity], otherCands.map(_.asInstanceOf[WikipediaEntity]))
    }
    if (umasscoref) {
      umassCorefFeatures.generateUMassCorefEntityLinkingFeatures(mention.asInstanceOf[ELQuery with MentionWithContext], entity.asInstanceOf[WikipediaEntity], otherCands.map(_.asInstanceOf[WikipediaEntity]))
    }
    if (umasspseudo) {
      // Pseudo features need a TacELQuery mention and, like llc, ignore the other candidates.
      umassPseudoFeatures.generatePseudoEntityLinkingFeatures(mention.asInstanceOf[TacELQuery], entity.asInstanceOf[WikipediaEntity])
    }
  }
}
