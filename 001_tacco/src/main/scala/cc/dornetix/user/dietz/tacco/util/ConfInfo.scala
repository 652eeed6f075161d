/*
 * Typed settings: each val converts one property when ConfInfo is first accessed.
 * RedisFeatureConnection, NlpExtractor and the feature storers read these fields. Scala
 * initializes an object's vals in declaration order, so a bad value fails that first access with
 * ExceptionInInitializerError rather than failing later.
 */
package cc.dornetix.user.dietz.tacco.util

import cc.dornetix.user.dietz.tackbp.util.ConfLoader

/**
 * The settings of tacco, read once from the settings file through ConfLoader (see README).
 */
object ConfInfo {
  /**
   * conf must stay the first val: each val below reads it while the object initializes, and
   * declared later it would still be null then.
   */
  val conf = ConfLoader.readProps()

  def string(key: String): String = conf.getProperty(key)
  /**
   * Blanks around the number are trimmed, so " 6379 " gives 6379; a non-numeric value throws
   * NumberFormatException and fails the whole object.
   */
  def int(key: String): Int = string(key).trim.toInt
  /** Any value other than a case-insensitive "true", including a missing key, yields false. */
  def bool(key: String): Boolean = java.lang.Boolean.parseBoolean(string(key))
  /** A comma separated list; blanks around the items and empty items are dropped. */
  def list(key: String): Array[String] = Option(string(key)).getOrElse("").split(",").map(_.trim).filter(_.nonEmpty)

  val restricTrainQueries = bool("restricTrainQueries")
  val numTrainQueries = int("numTrainQueries")
  val restricTestQueries = bool("restricTestQueries")
  val numTestQueries = int("numTestQueries")
  val filterNoNlpInfo = bool("filterNoNlpInfo")
  val parallelProcessing = bool("parallelProcessing")

  /**
   * Mention2EntityRedisStorer opens its RedisFeatureConnection with these four values; the timeout
   * goes to Jedis unchanged.
   */
  val redisFeatureSvr = string("redisFeatureSvr")
  val redisFeaturePort = int("redisFeaturePort")
  val redisFeatureTimeout = int("redisFeatureTimeout")
  val redisFeatureDB = int("redisFeatureDB")
  val redisFeatureSetNameEntity2Entity = string("redisFeatureSetNameEntity2Entity")
  val redisFeatureOverwriteExistingE2E = bool("redisFeatureOverwriteExistingE2E")

  val galagoUseLocalIndex = bool("galagoUseLocalIndex")
  val galagoSrv = string("galagoSrv")
  val galagoPseudoPort = int("galagoPseudoPort")
  val galagoPseudoJsonParameterFile = string("galagoPseudoJsonParameterFile")
  val galagoTermCounts = string("galagoTermCounts")
  val galagoRunDir = string("galagoRunDir")
  val candidateQueryType = string("candidateQueryType")
  val pseudoQueryType = string("pseudoQueryType")
  val candidateFileKey = string("candidateFileKey")
  val neighborCandidateFileKey = string("neighborCandidateFileKey")
  val neighborTrainCandidateFileKey = string("neighborTrainCandidateFileKey")
  val candsFromRunFile = bool("candsFromRunFile")
  val fetchGalagoParsedDocument = bool("fetchGalagoParsedDocument")
  val maxCandidates = int("maxCandidates")
  val maxCandidatesPseudo = int("maxCandidatesPseudo")
  val maxNuissanceCandidates = int("maxNuissanceCandidates")
  val maxClosestNuissanceMentions = int("maxClosestNuissanceMentions")
  val restrictNuissanceMentions = bool("restrictNuissanceMentions")
  val nerNeighborQueryK = int("nerNeighborQueryK")

  /**
   * NlpExtractor appends source names and "text/" straight to this value, so it needs its trailing
   * separator.
   */
  val nlpExtractPathStanford = string("nlpExtractPathStanford")

  /**
   * These lists go through list, so an unset key gives an empty array instead of failing.
   */
  val rankingFeatures = list("rankingFeatures")
  val nilClassifyFeatures = list("nilClassifyFeatures")
  val neighborLinkFeatures = list("neighborLinkFeatures")
  val mentionLinkClassifyFeatures = list("mentionLinkClassifyFeatures")
  val useCachedFeatures = bool("useCachedFeatures")
  val useCachedFeaturesE2E = bool("useCachedFeaturesE2E")
  val retrainModel = bool("retrainModel")
  val modelDir = string("modelDir")

  val predictionOutput = string("predictionOutput")
  val rankingOutput = string("rankingOutput")
  val printRankDebug = bool("printRankDebug")
  val detailedEvalOutput = string("detailedEvalOutput")
  val logFile = string("logFile")
  val serialComentionPath = string("serialComentionPath")

  val absolutePathToWikifierConfigFile = string("absolutePathToWikifierConfigFile")
  val pathToFinalLinkabilityFile = string("pathToFinalLinkabilityFile")
  val wikifierOutputFile = string("wikifierOutputFile")

  val wiliLinks = string("wiliLinks")
  val wiliFiles = string("wiliFiles")
  val restrictWiliPages = int("restrictWiliPages")
}
