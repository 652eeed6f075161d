/*
 * Dumps the cleaned store to standard output. main opens one local connection on the cleaned
 * database and one on the original Freebase database. printfacts walks every name key in the
 * cleaned store, lists the entity ids registered under it, and prints each id's facts next to the
 * English name found in the Freebase database.
 */
package cc.dornetix.user.dietz.tackbp.freebase;

import static cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.encode;
import static cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.readDestValue;
import static cc.dornetix.user.dietz.tackbp.triplestore.RedisWrapping.wrapFbName;

import cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.DestValue;
import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class ReadCleanbase {

	public static void main(String[] args){
		Jedis jedis = RedisInfo.connectOnLocal();
		jedis.select(RedisInfo.SELECT_ID_FCB);

		Jedis fbjedis = RedisInfo.connectOnLocal();
		fbjedis.select(RedisInfo.SELECT_ID_FB);

		printfacts(jedis, fbjedis);

		fbjedis.disconnect();
		jedis.disconnect();
	}

	/**
	 * Returns the first /lang/en name of sourceId in the Freebase database, or "?" when none is
	 * found.
	 */
	private static String readName(String sourceId, Jedis nameJedis) {
		String property = "/type/object/name";

		Set<byte[]> namesB = nameJedis.smembers(encode(sourceId,
				property));

		for (byte[] nameB : namesB) {
			DestValue name = readDestValue(nameB);
			if ("/lang/en".equals(name.dest)) {
				return name.value;
			}
		}

		return "?";
	}

	/**
	 * Strips the "name:" prefix from each key and looks the set up again through wrapFbName. Each
	 * fact value is treated as an entity id, so a value that is not an id with an English name,
	 * such as a stored name, prints as "?".
	 */
	private static void printfacts(Jedis jedis, Jedis fbjedis){
		Set<String> names = jedis.keys("name:*");
		int count = 0;

		for(String namekey : names){
			count++;

			String name = namekey.substring("name:".length());

			System.out.println("name = " + name);

			Set<String> srcIds = jedis.smembers(wrapFbName(name));
			for(String srcId : srcIds){
				System.out.println("srcId = " + srcId);
				System.out.println("name = " + readName(srcId, fbjedis));

				Map<String, String> facts = jedis.hgetAll(srcId);
				for(String key : facts.keySet()){
					String dest = facts.get(key);
					String otherName = readName(dest , fbjedis);
					System.out.println(key + ": " + dest + " (" + otherName + ")");
				}
			}
			// A blank line separates the name groups.
			System.out.println();
		}

	}
}
