/*
 * Collects KB entity names for the processed queries into a set and then writes them out for
 * entity linking. processQuery looks up the metadata hash of each non-NIL query entity in Redis
 * and adds its name with spaces turned into underscores. dumpTitles later writes the accumulated
 * set, one title per line. printSourceFile resolves a query's document through its stored location
 * and prints that file.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class TacQueryProcessorTestImpl implements TacQueryProcessor {
  
	/**
	 * Shared across all processQuery calls until dumpTitles; as a HashSet it drops duplicate names
	 * and keeps no order.
	 */
	Set<String> titles = new HashSet<String>();

  public void processQuery(TacQuery q) {
    // Each call opens its own connection and closes it at the end of the method.
    Jedis jedis = RedisInfo.connectOnLocal();
    // 1. Find entity id of the query
    String eid = q.getQueryEntity();
    
    // Ignore NIL valued queries
    if(!eid.equals("NIL")){ 
      // get entry with meta data about this entity id
      Map<String, String> meta = null;     
      meta = jedis.hgetAll(RedisWrapping.keyEntityKbMetaH(eid));
      if (meta == null) {
        System.err.println("Unable to retrieve entry for: " + q.getQueryName());
      }else{
        // put in set of titles for entity linking
        String name = meta.get("name");
        if(name != null){
          // For example the name Barack Obama is stored as Barack_Obama.
          titles.add(name.replaceAll(" ", "_"));
        }
      }
      
      //TODO do we want in and out links?
      // get facts if there are any
      meta = jedis.hgetAll(RedisWrapping.keyEntityKbFactsH(eid));
    }
    jedis.disconnect();
  }

  @SuppressWarnings("unused")
  private void printSourceFile(TacQuery q, Jedis jedis){
    String filelocation = null;
    String sourcefile = null;
    
    sourcefile = jedis.get(RedisWrapping.keyDocIdLocation(q.getQueryDocId()));
    
    
    if (sourcefile != null) {
      try {
        System.out.println("q.queryDocId = " + q.getQueryDocId());
        System.out.println("sourcefile = " + sourcefile);
        System.out.println("RedisInfo.sourceDir = " + RedisInfo.sourceDir);
        // The first character of the stored location is dropped before it is appended to
        // sourceDir; with sourceDir /data/ and location /a/b.xml this opens /data/a/b.xml.
        filelocation = RedisInfo.sourceDir + sourcefile.substring(1);
        FileReader fileReader = new FileReader(filelocation);
        BufferedReader reader = new BufferedReader(fileReader);
        try {
          String line = reader.readLine();
          while (line != null) {
            System.out.println(line);
            line = reader.readLine();
          }
        } catch (IOException e) { }

      } catch (FileNotFoundException e) {
        System.out.println("Source file not found: " + sourcefile);
      }
    } else {
      System.out.println("document location not found");
    }

  }

  
  public void dumpTitles() throws FileNotFoundException{
	  PrintWriter pw = new PrintWriter("/data/scratch/entity-linking/el-train-titles");
	  for(String title : titles){
		  pw.println(title);
	  }
	  pw.close();
  }
}
