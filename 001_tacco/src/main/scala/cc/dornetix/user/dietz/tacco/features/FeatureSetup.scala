package cc.dornetix.user.dietz.tacco.features

/**
 * A FeatureGenerator that hands every feature to the two given callbacks; the feature libraries are
 * mixed into it.
 */
class FeatureSetup(addFeatureCall: (String, String, String) => Unit, addFeatureValueCall: (String, String, Double) => Unit) extends FeatureGenerator {
  def addFeature(prefix: String, category: String, value: String): Unit = addFeatureCall(prefix, category, value)

  def addValueFeature(prefix: String, category: String, value: Double): Unit = addFeatureValueCall(prefix, category, value)
}
