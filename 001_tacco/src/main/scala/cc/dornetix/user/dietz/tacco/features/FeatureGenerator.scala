/*
 * Contract for recording features keyed by prefix and category, with string or numeric values.
 */
package cc.dornetix.user.dietz.tacco.features

trait FeatureGenerator {
  def addFeature(prefix: String, category: String, value: String): Unit

  def addValueFeature(prefix: String, category: String, value: Double): Unit

}
