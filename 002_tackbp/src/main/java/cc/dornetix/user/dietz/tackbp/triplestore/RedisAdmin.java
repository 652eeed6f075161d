/*
 * Empties database 2 of the local Redis by deleting random keys until randomKey returns null, then
 * prints the database size and, if any key remains, that key and its value.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import redis.clients.jedis.Jedis;

public class RedisAdmin {
    
    public static void main(String[] args) {
        Jedis jedis = RedisInfo.connectOnLocal();
        jedis.select(2);

        while (jedis.randomKey() != null) {
            jedis.del(jedis.randomKey());
        }
        System.out.println("jedis.dbSize() = " + jedis.dbSize());

        String key = jedis.randomKey();
        String val = key == null ? null : jedis.get(key);

        System.out.println("key = " + key);
        System.out.println("val = " + val);

        jedis.disconnect();
    }

}
