/*
 * Prints debug output for a query: the query, the entity's meta and fact hashes read from a local
 * Redis, then every line of the document the query comes from. A single Jedis connection opened in
 * the constructor is reused by every foundQuery call. The document's file is found through the
 * location that ReadAllTacSource stored under the query's doc id.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class DebugQueryHandler implements TacQueryHandler {
    private Jedis jedis;

    public DebugQueryHandler() {
        jedis = RedisInfo.connectOnLocal();
    }

    public void foundQuery(TacQuery q) {
        System.out.println("q = " + q);
        String eid = q.getQueryNodeId();

        Map<String,String> meta = jedis.hgetAll(RedisWrapping.keyEntityKbMetaH(eid));
        System.out.println("meta = " + meta);

        Map<String,String> facts = jedis.hgetAll(RedisWrapping.keyEntityKbFactsH(eid));
        System.out.println("facts = " + facts);

        printSourceFile(q);
    }

    private void printSourceFile(TacQuery q) {
        // Null when ReadAllTacSource stored no location for this doc id.
        String sourcefile = jedis.get(RedisWrapping.keyDocIdLocation(q.getQueryDocId()));
        if (sourcefile != null) {
            try {
                System.out.println("q.queryDocId = " + q.getQueryDocId());
                System.out.println("sourcefile = " + sourcefile);
                System.out.println("RedisInfo.sourceDir = " + RedisInfo.sourceDir);

                // Stored locations begin with a separator, e.g. "/d/x.sgm", so the first character
                // is dropped before the rest is appended to sourceDir.
                String filelocation = RedisInfo.sourceDir + sourcefile.substring(1);

                FileReader fileReader = new FileReader(filelocation);
                String line = null;
                try (BufferedReader reader =
                        new BufferedReader(fileReader)) {
                    line = reader.readLine();
                    while (line != null) {
                        // print the line.
                        System.out.println(line);
                        // read next line
                        line = reader.readLine();
                    }
                } catch (IOException e) {
                }
            } catch (FileNotFoundException e) {
                System.out.println("Source file not found: " + sourcefile);
            }
        } else {
            System.out.println("document location not found");
        }
    }
}
