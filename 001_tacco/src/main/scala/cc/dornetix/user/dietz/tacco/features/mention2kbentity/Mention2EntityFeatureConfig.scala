/*
 * Turns a list of configuration tokens into on/off switches for the mention-to-entity feature
 * groups.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.features.FeatureSetup

/**
 * Each token must equal an array element exactly, with case counted, so unknown tokens are ignored
 * and repeated tokens change nothing.
 */
class Mention2EntityFeatureConfig(featureConfig: Array[String], addFeatureCall: (String, String, String) => Unit, addFeatureValueCall: (String, String, Double) => Unit)
  extends FeatureSetup(addFeatureCall, addFeatureValueCall) with Mention2EntityFeatureConfigurator {

  override val nus = featureConfig.contains("nus")
  /**
   * This switch is turned on by the token "llcsurf", not "llc".
   */
  override val llc = featureConfig.contains("llcsurf")
  override val galago = featureConfig.contains("galago")
  override val umassnlp = featureConfig.contains("umassnlp")
  override val nonlp = featureConfig.contains("nonlp")
  override val umasscoref = featureConfig.contains("umasscoref")
  override val umasspseudo = featureConfig.contains("umasspseudo")
  override val wikifier = featureConfig.contains("wikifier")
}
