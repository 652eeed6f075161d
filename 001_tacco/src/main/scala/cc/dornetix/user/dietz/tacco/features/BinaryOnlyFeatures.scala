/*
 * Turns numeric feature values into their string form and records them as ordinary features.
 */
package cc.dornetix.user.dietz.tacco.features

trait BinaryOnlyFeatures extends FeatureGenerator {
  def addValueFeature(prefix: String, category: String, value: Double): Unit = {
    this.addFeature(prefix, category, String.valueOf(value));
  }

}
