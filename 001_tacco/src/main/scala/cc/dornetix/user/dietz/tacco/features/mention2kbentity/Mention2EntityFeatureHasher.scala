/*
 * Flattens the enabled mention-entity features into a map from feature name to value, collecting
 * them in a local mutable map and returning an immutable copy.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data._

object Mention2EntityFeatureHasher {
  val prefixSeparator = " . "

  def featuresAsMap(featureConfig: Array[String], mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Map[String, Double] = {
    val featureMap = collection.mutable.Map[String, Double]()

    // Categorical features become indicator keys: prefix "nus", category "type" and value "PER"
    // give "nus . type=PER" -> 1.0, and a repeated key overwrites the earlier entry.
    def addFeatureCall(prefix: String, category: String, value: String): Unit = { featureMap += (prefix + prefixSeparator + category + "=" + value -> 1.0)}
    // Numeric features keep their value under "prefix . category".
    def addFeatureValueCall(prefix: String, category: String, value: Double): Unit = { featureMap += (prefix + prefixSeparator + category -> value)}

    val featureGen = new Mention2EntityFeatureConfig(featureConfig, addFeatureCall, addFeatureValueCall)
    featureGen.generateFeature(mention, entity, otherCands)

    featureMap.toMap
  }
}
