package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.data.{DataEntity, DataMention, ELQuery, WikipediaEntity}
import cc.dornetix.user.dietz.tacco.features.FeatureSetup
import cc.dornetix.user.dietz.tacco.features.util.RedisFeatureConnection
import cc.dornetix.user.dietz.tacco.util.ConfInfo

/**
 * The mention-to-entity feature cache in Redis: one hash per query and candidate, under
 * "m2e # <feature config> # <query id> # <wikipedia title>", holding the features as
 * Mention2EntityFeatureHasher names them.
 */
object Mention2EntityRedisFeatureConfig {
  def redisKey(featureConfig: Array[String], mention: DataMention, entity: DataEntity): String =
    "m2e # " + featureConfig.mkString(",") + " # " + mention.asInstanceOf[ELQuery].queryId + " # " + entity.asInstanceOf[WikipediaEntity].wikipediaTitle
}

/**
 * Computes the features of each pair and stores them in the cache, replacing what was stored.
 */
class Mention2EntityRedisStorer(featureConfig: Array[String]) extends Mention2EntityFeatureTrait {
  val jedisConnection = new RedisFeatureConnection(ConfInfo.redisFeatureSvr, ConfInfo.redisFeaturePort, ConfInfo.redisFeatureTimeout, ConfInfo.redisFeatureDB)

  def generateFeature(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Unit = {
    val jedisKey = Mention2EntityRedisFeatureConfig.redisKey(featureConfig, mention, entity)
    val featureMap = Mention2EntityFeatureHasher.featuresAsMap(featureConfig, mention, entity, otherCands)
    val jedis = jedisConnection.jedis
    jedis.del(jedisKey)
    if (featureMap.nonEmpty) {
      import scala.collection.JavaConverters.mapAsJavaMapConverter
      val txOk = jedis.hmset(jedisKey, featureMap.map(entry => (entry._1, entry._2.toString)).asJava)
      if (txOk != "OK") {
        System.err.println("Writing features to redis failed because " + txOk)
      }
    }
  }

  def disconnect(): Unit = {
    jedisConnection.disconnect
  }
}

/**
 * Reads the features of a pair back from the cache. Everything comes back as a value feature: an
 * indicator stored as "p . c=v" -> 1.0 is replayed as prefix "p", category "c=v", value 1.0. A pair
 * that was never stored gets no features.
 */
class Mention2EntityRedisFeatureConfig(featureConfig: Array[String], addFeatureCall: (String, String, String) => Unit, addFeatureValueCall: (String, String, Double) => Unit)
  extends FeatureSetup(addFeatureCall, addFeatureValueCall) with Mention2EntityFeatureTrait {

  def generateFeature(mention: DataMention, entity: DataEntity, otherCands: Seq[DataEntity]): Unit = {
    val connection = FeatureRedisConnectionPool.fetchRedis()
    try {
      val stringFeatures = connection.jedis.hgetAll(Mention2EntityRedisFeatureConfig.redisKey(featureConfig, mention, entity))
      import scala.collection.JavaConverters.mapAsScalaMapConverter
      for ((featureName, stringValue) <- stringFeatures.asScala) {
        val at = featureName.indexOf(Mention2EntityFeatureHasher.prefixSeparator)
        addValueFeature(featureName.substring(0, at), featureName.substring(at + Mention2EntityFeatureHasher.prefixSeparator.length), stringValue.toDouble)
      }
    } finally {
      FeatureRedisConnectionPool.releaseRedis(connection)
    }
  }
}
