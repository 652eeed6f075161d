/*
 * Shares one Redis connection pool for feature lookups, built from the configured server, port,
 * timeout and database.
 */
package cc.dornetix.user.dietz.tacco.features.mention2kbentity

import cc.dornetix.user.dietz.tacco.features.util.RedisConnectionPool
import cc.dornetix.user.dietz.tacco.util.ConfInfo

object FeatureRedisConnectionPool extends RedisConnectionPool(ConfInfo.redisFeatureSvr, ConfInfo.redisFeaturePort, ConfInfo.redisFeatureTimeout, ConfInfo.redisFeatureDB, 10)
