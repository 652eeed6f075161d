/*
 * Loads the configuration properties once and exposes them as static fields: input directories,
 * query and annotation file paths, a cross-validation flag and Redis connection settings.
 * connectOnLocal combines the connection settings into a Jedis client bound to the TAC KBP
 * database index.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import cc.dornetix.user.dietz.tackbp.util.ConfLoader;

import java.util.Properties;

import redis.clients.jedis.Jedis;

/**
 * A bunch of constants and methods for jedis, directories, etc.
 */
public class RedisInfo {

  /**
   * Read once during class initialization; every field below is computed from it, so a key missing
   * from the file gives null unless a default is passed.
   */
  public static final Properties conf = ConfLoader.readProps();

  /**
   * Redis database indexes used with SELECT; connectOnLocal uses only SELECT_ID_TACKBP.
   */
  public static final int SELECT_ID_TACKBP = 1;
  public static final int SELECT_ID_FB = 0;
  public static final int SELECT_ID_FCB = 3;

  public static final String sourceDir = conf.getProperty("sourceDir");
  public static final String kbDir = conf.getProperty("kbDir");
  public static final String sfQueryFile = conf.getProperty("sfQueryFile");
  public static final String sfAnnoFile = conf.getProperty("sfAnnoFile");
  public static final String sfTestQueryFile = conf.getProperty("sfTestQueryFile");
  public static final String sfTestAnnoFile = conf.getProperty("sfTestAnnoFile");

  public static final String el2009QueryFile = conf.getProperty("el2009QueryFile");
  public static final String el2009AnnoFile = conf.getProperty("el2009AnnoFile");

  public static final String el2010trainQueryFile = conf.getProperty("el2010trainQueryFile");
  public static final String el2010trainAnnoFile = conf.getProperty("el2010trainAnnoFile");
  public static final String el2010evalQueryFile = conf.getProperty("el2010evalQueryFile");
  public static final String el2010evalAnnoFile = conf.getProperty("el2010evalAnnoFile");

  public static final String elTestQueryFile = conf.getProperty("elTestQueryFile");
  public static final String elTestAnnoFile = conf.getProperty("elTestAnnoFile");


  /**
   * The property keys read here contain Test although the field names do not.
   */
  public static final String el2012QueryFile = conf.getProperty("el2012TestQueryFile");
  public static final String el2012AnnoFile = conf.getProperty("el2012TestAnnoFile");

  /**
   * False when the key is absent or its value is anything but true, ignoring case.
   */
  public static final boolean elCrossVal = Boolean.parseBoolean(conf.getProperty("useCrossValidation", "false"));

  public static final String redisSrv=conf.getProperty("redisSvr", "localhost");
  /**
   * A non-numeric value makes parseInt throw during class initialization, so the class cannot
   * load.
   */
  public static final Integer redisPort=Integer.parseInt(conf.getProperty("redisPort", "6379"));

  // timeout of connection rather huge here
  public static final Integer redisTimeout=Integer.parseInt(conf.getProperty("redisTimeout", "999999"));

  /**
   * Connects to the configured redis server and selects the TAC KBP database.
   * @return the connected client
   */
  public static final Jedis connectOnLocal() {
    Jedis jedis = new Jedis(redisSrv, redisPort, redisTimeout);
    System.out.println("Connecting to redis " + redisSrv + ":" + redisPort + " (timeout = " + redisTimeout + ")");
    jedis.connect();
    // Selected after connect so every later command on this client reads and writes database 1.
    jedis.select(SELECT_ID_TACKBP);
    return jedis;
  }
}
