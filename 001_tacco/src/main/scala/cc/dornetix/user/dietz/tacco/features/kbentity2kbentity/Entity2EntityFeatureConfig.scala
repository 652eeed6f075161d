package cc.dornetix.user.dietz.tacco.features.kbentity2kbentity

import cc.dornetix.user.dietz.tacco.data.{DataEntity, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.features.{FeatureGenerator, FeatureSetup}
import cc.dornetix.user.dietz.tacco.features.mention2kbentity.FeatureRedisConnectionPool
import cc.dornetix.user.dietz.tacco.features.util.RedisFeatureConnection
import cc.dornetix.user.dietz.tacco.util.ConfInfo

import scala.collection.mutable

object Entity2EntityFeatureHasher {
  /**
   * Joins a feature prefix to its category in the stored names; the Redis reader splits on it, so
   * a prefix must not contain it, though a category may.
   */
  val prefixSeparator = " . "

  /**
   * Builds a config whose callbacks write into a local map and then runs it on one entity pair. A
   * string feature ("p", "c", "x") becomes key "p . c=x" with value 1.0, and a value feature ("p",
   * "c", 0.5) becomes "p . c" -> 0.5. When a key repeats, the later write wins.
   */
  def featuresAsMap(featureConfig: Array[String], entity1: DataEntity, entity2: DataEntity): Map[String, Double] = {

    val featureMap = mutable.Map[String, Double]()

    def addFeatureCall(prefix: String, category: String, value: String): Unit = {
      featureMap += ((prefix + Entity2EntityFeatureHasher.prefixSeparator + category + "=" + value) -> 1.0)
    }

    def addFeatureValueCall(prefix: String, category: String, value: Double): Unit = {
      featureMap +=((prefix + Entity2EntityFeatureHasher.prefixSeparator + category) -> value)
    }

    val featureGen = new Entity2EntityFeatureConfig(featureConfig, addFeatureCall, addFeatureValueCall)
    featureGen.generateFeature(entity1, entity2)

    featureMap.toMap
  }

}

trait Entity2EntityFeatureConfigurator extends Entity2EntityFeatureTrait with FeatureGenerator {
  def dummy: Boolean
  def umassText: Boolean

  /**
   * Lazy, so each family is only built once its flag is true; requiresCachingByExample and
   * generateFeature test the flag first and short-circuit.
   */
  lazy val dummyFeatures = new FeatureSetup(addFeature, addValueFeature) with DummyEntity2EntityFeatureLib.DummyEntity2EntityFeatures
  lazy val umassTextFeatures = new FeatureSetup(addFeature, addValueFeature) with UMassTexEntity2EntityFeatureLib.UMassTexEntity2EntityFeatures

  /**
   * True when any enabled family needs caching by example; a disabled family does not count.
   */
  def requiresCachingByExample = {
    (dummy && dummyFeatures.requiresCachingByExample) ||
      (umassText && umassTextFeatures.requiresCachingByExample)
  }

  def generateDomainFeatures() = {
    if (dummy) {
      dummyFeatures.generateDummyDomainfeatures()
    }
    if (umassText) {
      umassTextFeatures.generateUMassTextDomainfeatures
    }
  }

  /**
   * Both entities are cast to WikipediaEntity, so any other DataEntity subtype throws
   * ClassCastException. The dummy family runs before umassText.
   */
  def generateFeature(entity1: DataEntity, entity2: DataEntity): Unit = {
    if (dummy) {
      dummyFeatures.generateDummyFeatures(entity1.asInstanceOf[WikipediaEntity], entity2.asInstanceOf[WikipediaEntity])
    }
    if (umassText) {
      umassTextFeatures.generateUMassTextEntityLinkingFeatures(entity1.asInstanceOf[WikipediaEntity], entity2.asInstanceOf[WikipediaEntity])
    }
  }
}

class Entity2EntityFeatureConfig(featureConfig: Array[String], addFeatureCall: (String, String, String) => Unit, addFeatureValueCall: (String, String, Double) => Unit)
  extends FeatureSetup(addFeatureCall, addFeatureValueCall) with Entity2EntityFeatureConfigurator {

  /**
   * Each flag needs an exact element match in the config array, e.g. Array("dummy", "umassText")
   * enables both.
   */
  val dummy: Boolean = featureConfig contains "dummy"
  val umassText: Boolean = featureConfig contains "umassText"

}

class Entity2EntityRedisStorer(featureConfig: Array[String]) extends Entity2EntityFeatureTrait {
  val jedisConnection = new RedisFeatureConnection(ConfInfo.redisFeatureSvr, ConfInfo.redisFeaturePort, ConfInfo.redisFeatureTimeout, ConfInfo.redisFeatureDB)
  /**
   * The joined config becomes part of every key, so a different set or a different order of
   * families writes to a separate key space.
   */
  val redisFeatureSetName = ConfInfo.redisFeatureSetNameEntity2Entity + " # " + featureConfig.mkString(",")

  def requiresCachingByExample = true

  def generateDomainFeatures() = {
    // nothing to do
  }

  def generateFeature(entity1: DataEntity, entity2: DataEntity): Unit = {
    val jedis = jedisConnection.jedis
    val entity1Id = entity1.asInstanceOf[WikipediaEntity].wikipediaTitle
    val entity2Id = entity2.asInstanceOf[WikipediaEntity].wikipediaTitle

    // The key has the form "<set name> # <title1> # <title2>", so (A, B) and (B, A) are stored
    // separately.
    val jedisKey: String = redisFeatureSetName + " # " + entity1Id + " # " + entity2Id
    // Unless overwriting is configured, a pair that already has a hash is skipped and no features
    // are computed.
    if (ConfInfo.redisFeatureOverwriteExistingE2E || !jedis.exists(jedisKey)) {
      val featureMap = Entity2EntityFeatureHasher.featuresAsMap(featureConfig, entity1, entity2)
      // Redis hash fields hold strings, so each Double is stored through toString and parsed back
      // by the reader.
      val stringFeatures = featureMap map (entry => (entry._1, entry._2.toString))

      import collection.JavaConversions.mapAsJavaMap
      // hmset reports a status string; any reply other than "OK" is only logged to stderr and does
      // not throw.
      val txOk = jedis.hmset(jedisKey, stringFeatures)
      if (txOk != "OK") {
        System.err.println("Writing features to redis failed because " + txOk)
      }
    }
  }

  def disconnect() = {
    jedisConnection.disconnect
  }

}

class Entity2EntityRedisFeatureConfig(featureConfig: Array[String], addFeatureCall: (String, String, String) => Unit, addFeatureValueCall: (String, String, Double) => Unit)
  extends FeatureSetup(addFeatureCall, addFeatureValueCall) with Entity2EntityFeatureTrait {

  /**
   * Built the same way as the storer's name, so reads find data only when the config array matches
   * the one used for storing, including its order.
   */
  val redisFeatureSetName = ConfInfo.redisFeatureSetNameEntity2Entity + " # " + featureConfig.mkString(",")

  def requiresCachingByExample = true

  def generateDomainFeatures() = {
    // nothing to do
  }

  def generateFeature(entity1: DataEntity, entity2: DataEntity): Unit = {
    // The connection comes from the shared pool and goes back to it once all fields have been
    // forwarded.
    val fetchedRedisConnection = FeatureRedisConnectionPool.fetchRedis()
    val jedis = fetchedRedisConnection.jedis

    println("getting feature from redis for " + entity1 + " - " + entity2)

    val entity1Id = entity1.asInstanceOf[WikipediaEntity].wikipediaTitle
    val entity2Id = entity2.asInstanceOf[WikipediaEntity].wikipediaTitle

    // A pair that has no stored hash yields an empty map, so no features are added for it.
    val stringFeatures = jedis.hgetAll(redisFeatureSetName + " # " + entity1Id + " # " + entity2Id)

    import collection.JavaConversions.mapAsScalaMap
    for ((featureName, stringValue) <- stringFeatures.iterator) {
      // Splits on the literal separator: the head is the prefix and the remaining pieces are
      // rejoined as the category. For example, "p . c=x" gives prefix "p" and category "c=x" with
      // value 1.0, so string features come back through the value callback.
      val featureKeys = featureName.split(java.util.regex.Pattern.quote(Entity2EntityFeatureHasher.prefixSeparator))
      val featurePrefix = featureKeys.head
      val featureCategory = featureKeys.tail.mkString(Entity2EntityFeatureHasher.prefixSeparator)
      val value: Double = stringValue.toDouble
      addFeatureValueCall(featurePrefix, featureCategory, value)
    }

    FeatureRedisConnectionPool.releaseRedis(fetchedRedisConnection)
  }

}

/**
 * The common contract of the in-memory generator, the Redis storer and the Redis reader.
 */
trait Entity2EntityFeatureTrait {
  def generateFeature(entity1: DataEntity, entity2: DataEntity): Unit
  def generateDomainFeatures(): Unit
  def requiresCachingByExample: Boolean
}
