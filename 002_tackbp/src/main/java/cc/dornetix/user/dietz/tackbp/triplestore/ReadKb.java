/*
 * Prints knowledge-base data that ReadTacKb wrote to a local Redis: all PER entity ids, the meta
 * and fact hashes and outgoing fact links of one fixed entity id, then, for every id in entityIds,
 * each outgoing link with its stored facts and the target's incoming links.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class ReadKb {
    
    public static void main(String[] args) {
        Jedis jedis = RedisInfo.connectOnLocal();
        String eid = "E0792421";

        Set<String> allPerEntityIds = jedis.smembers(RedisWrapping.entityTypeToIdsS("PER"));
        System.out.println("allPerEntityIds = " + allPerEntityIds);

        Map<String,String> meta = jedis.hgetAll(RedisWrapping.keyEntityKbMetaH(eid));
        System.out.println("meta = " + meta);

        Map<String,String> facts = jedis.hgetAll(RedisWrapping.keyEntityKbFactsH(eid));
        System.out.println("facts = " + facts);
        Set<String> linkedEids = jedis.smembers(RedisWrapping.outFactLinksS(eid));
        for (String leid : linkedEids) {
            // Only fields fact0 and fact1 are read; addKbToJedis numbers a pair's facts fact0,
            // fact1, fact2 and so on, so later ones are not shown.
            String linkFact1 = jedis.hget(RedisWrapping.factLinkH(eid, leid), "fact0");
            String linkFact2 = jedis.hget(RedisWrapping.factLinkH(eid, leid), "fact1");
            System.out.println("linkFact1 = " + linkFact1);
            System.out.println("linkFact2 = " + linkFact2);
        }
        printLinks(jedis);
    }

    private static void printLinks(Jedis jedis) {
        System.out.println("jedis.keys(\"factLink:\") = " + jedis.keys("factLink:"));
        // addKbToJedis adds every stored entity id to this set.
        Set<String> allEntityIds = jedis.smembers("entityIds");
        System.out.println("print links");
        for (String eid : allEntityIds) {
            Set<String> linkedEids = jedis.smembers(RedisWrapping.outFactLinksS(eid));
            for (String leid : linkedEids) {
                System.out.println(eid + " -> " + leid);
                String linkFact1 = jedis.hget(RedisWrapping.factLinkH(eid, leid), "fact0");
                String linkFact2 = jedis.hget(RedisWrapping.factLinkH(eid, leid), "fact1");
                System.out.println("linkFact1 = " + linkFact1);
                System.out.println("linkFact2 = " + linkFact2);
                // The target's incoming set, which includes eid itself.
                Set<String> inlinkedEids = jedis.smembers(RedisWrapping.inFactLinksS(leid));
                System.out.println("inlinkedEids = " + inlinkedEids);
            }
        }
    }
    
}
