package cc.dornetix.user.dietz.tackbp.triplestore;

import java.io.File;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * This class should have all the implicit meaning of the keys stored in redis. Please add an extensive documentation
 * of all the keys!
 *
 * This complex structure does not test of non-existing keys. Non existing keys in required gets will cause jedis to
 * return a null value.
 */
public class RedisWrapping {

  public static final String ENTITY_IDS_S = "entityIds";

  // KB tag names
  public static final String KB_META_NAME = "name";
  /**
   * The stored tag text is "witkititle", not "wikititle"; readers and writers must use this exact
   * string.
   */
  public static final String KB_META_WIKI_TITLE = "witkititle";
  public static final String KB_META_ENTTYPE = "enttype";
  public static final String KB_META_INFOBOX_CLASS = "infoboxclass";
  public static final String KB_META_SOURCE_FILE = "sourcefile";


  /**
   * Key to look up a document location from the document name, like "XIN_ENG_20071001.0111"
   */
  public static final String keyDocIdLocation(String docid) {
    // Keys are plain concatenations with a colon separator, so an id that contains a colon is not
    // escaped.
    return "tacDocId:" + docid;
  }

  /**
   * Key for the source path of a file
   */
  public static final String keyPath(String path) {
    return "tacSourcePath:" + path;
  }
  
  // returns entity metadata for a given entity ID
  public static final String keyEntityKbMetaH(String entityId) {
    return "tacEntityMeta:" + entityId;
  }

  // returns facts about a given entity
  public static final String keyEntityKbFactsH(String entityId) {
    return "tacEntityFacts:" + entityId;
  }

  // returns the ids of an entity for a given name from the KB
  public static final String keyEntityNameToId(String entityName) {
    return "tacEntityNameToId:" + entityName;
  }

  // returns the ids of an entity for a given wikipedia title from the KB
  public static final String keyEntityTitleToId(String entityTitle) {
    return "tacEntityTitleToId:" + entityTitle;
  }

  // returns set of entity ids with a given entity type
  public static final String entityTypeToIdsS(String enttype) {
    return "tacEnttypeIds:" + enttype;
  }
  
  // all outgoing links for the entity with entityID
  public static final String outFactLinksS(String entityId) { return "tacOutFactLinks:" + entityId; }

  // all incoming links for the entity with entityID
  public static final String inFactLinksS(String entityId) { return "tacInFactLinks:" + entityId; }

  // all facts between two entityIDs
  public static final String factLinkH(String fromEntityId, String toEntityId) {
    // Order matters: factLink:a:b and factLink:b:a are different hashes.
    return "factLink:" + fromEntityId + ":" + toEntityId;
  }

  // sets the value, reconnecting and retrying on connection failures until triesToDie is used up
  public static void setWithRetries(Jedis jedis, String key, String value, int triesToDie) throws JedisConnectionException {
    try {
      jedis.set(key, value);
    } catch (JedisConnectionException e) {
      if (triesToDie <= 0) throw e;
      System.out.print(".");
      // reconnect the caller's client to the TAC KBP database, as connectOnLocal does, rather than
      // open another connection
      try { jedis.disconnect(); } catch (JedisConnectionException closed) { }
      jedis.connect();
      jedis.select(RedisInfo.SELECT_ID_TACKBP);
      setWithRetries(jedis, key, value, triesToDie - 1);
    }
  }

  /**
   * Strips cutPrefix from the absolute path, e.g. "/data/src/a.xml" with prefix "/data/src" gives
   * "/a.xml", keeping the leading slash. Without the prefix the full path is returned after a
   * console warning.
   */
  public static final String wrapPath(File path, String cutPrefix) {
    String ap = path.getAbsolutePath();
    if (ap.startsWith(cutPrefix)) {
      return ap.substring(cutPrefix.length());
    } else {
      System.out.println("absolute filename " + ap + " does not start with cutPrefix " + cutPrefix);
      return ap;
    }
  }

  public static String wrapFbName(String normName) {
    return "name:" + normName;
  }

  /**
   * toLowerCase uses the default locale, so results can differ between machines.
   */
  public static String normalizeName(String fullname) {
    return fullname.toLowerCase();
  }

}
