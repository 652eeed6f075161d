package cc.dornetix.user.dietz.tacco.features.mention2kbentity

/**
 * The retrieval-score features (galagoscore1, galagoscoreNorm) of the galago candidates; they are
 * written in UMassNoNLPLinkingFeatures.generateGalagoEntityLinkingFeatures.
 */
object GalagoEntityLinkingFeatureLib {

  trait GalagoEntityLinkingFeatures extends UMassNoNLPEntityLinkingFeatureLib.UMassNoNLPLinkingFeatures

}
