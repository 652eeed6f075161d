/*
 * Writes the inputs the job tests read: TAC files at the paths RedisInfo names, and raw Freebase
 * sets in Redis database 0 encoded with FbRedisBasics. Tests call a writer before the job that
 * reads its input. They take a database through db(n), which flushes it, before a job fills it.
 * stdout swaps System.out for a buffer so a main's print-out can be checked.
 */
package cc.dornetix.user.dietz.tackbp;

import static cc.dornetix.user.dietz.tackbp.freebase.FbRedisBasics.encode;

import cc.dornetix.user.dietz.tackbp.triplestore.RedisInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import redis.clients.jedis.Jedis;

/**
 * Small input of the tests in the TAC formats (source docs, KB, slot-filling queries and
 * annotations under target/test-data, raw Freebase facts in DB 0), and Redis and stdout helpers.
 */
public class TacTestData {
  /**
   * The DOCID and DOCTYPE texts carry surrounding spaces that readers must trim, and the headline
   * and P tags exercise tag stripping.
   */
  public static final String AFP = "<DOC>\n<DOCID> AFP_ENG_20070101.0001 </DOCID>\n"
      + "<DOCTYPE SOURCE=\"newswire\"> NEWS STORY </DOCTYPE>\n<BODY><HEADLINE>Obama in Chicago</HEADLINE>\n"
      + "<TEXT><P>Senator Barack Obama spoke in Chicago.</P></TEXT></BODY>\n</DOC>\n";
  /**
   * No DOCTYPE here; the annotation offsets in writeCorpus index into this exact string.
   */
  public static final String XIN = "<DOC>\n<DOCID>XIN_ENG_20071001.0111</DOCID>\n<TEXT>\nMichelle Obama\nvisited Beijing.\n</TEXT>\n</DOC>\n";
  /**
   * The two entities link each other through spouse facts, giving each an in-link and an out-link;
   * birth_place mixes plain text with a link that has no entity_id.
   */
  public static final String KB = "<knowledge_base>\n"
      + "<entity wiki_title=\"Barack_Obama\" type=\"PER\" id=\"E0792421\" name=\"Barack Obama\">\n"
      + "<facts class=\"Infobox President\">\n"
      + "<fact name=\"spouse\"><link entity_id=\"E0000002\">Michelle Obama</link></fact>\n"
      + "<fact name=\"birth_place\">Honolulu, <link>Hawaii</link></fact>\n"
      + "</facts>\n<wiki_text><![CDATA[Barack Obama\nis a president.]]></wiki_text>\n</entity>\n"
      + "<entity wiki_title=\"Michelle_Obama\" type=\"PER\" id=\"E0000002\" name=\"Michelle Obama\">\n"
      + "<facts class=\"Infobox First Lady\"><fact name=\"spouse\"><link entity_id=\"E0792421\">Barack Obama</link></fact></facts>\n"
      + "<wiki_text><![CDATA[Michelle Obama\nis a lawyer.]]></wiki_text>\n</entity>\n</knowledge_base>\n";
  /**
   * SF501 has no nodeid, so its query row shows null there.
   */
  public static final String QUERIES = "<kbpslotfill>\n<query id=\"SF500\">\n <name>Barack Obama</name>\n"
      + " <docid>AFP_ENG_20070101.0001</docid>\n <enttype>PER</enttype>\n <nodeid>E0792421</nodeid>\n</query>\n"
      + "<query id=\"SF501\">\n <name>Bill Gates</name>\n <docid>XIN_ENG_20071001.0111</docid>\n <enttype>PER</enttype>\n</query>\n"
      + "</kbpslotfill>\n";

  /** Writes the source docs (nw/ holds two, one with a bare '&'), the KB, the queries and the annotations. */
  public static void writeCorpus() throws IOException {
    write(RedisInfo.sourceDir + "nw/AFP_ENG_20070101.0001.sgm", AFP);
    // The lowercase docid tags, the id on its own line and the bare '&' must still yield the
    // trimmed id in the source index.
    write(RedisInfo.sourceDir + "nw/APW_ENG_20070102.0002.sgm", "<DOC>\n<docid>\n APW_ENG_20070102.0002\n</docid>\n<TEXT>A & B</TEXT></DOC>\n");
    write(RedisInfo.sourceDir + "XIN_ENG_20071001.0111.sgm", XIN);
    write(RedisInfo.kbDir + "kb_part-0001.xml", KB);
    write(RedisInfo.sfQueryFile, QUERIES);
    // The offsets are computed from XIN itself, so the span always runs from "Michelle" to the
    // space before "Beijing", that is "Michelle Obama\nvisited".
    int from = XIN.indexOf("Michelle");
    write(RedisInfo.sfAnnoFile, "1\tSF500\tx\tper:spouse\tXIN_ENG_20071001.0111\t" + from + "\t" + XIN.indexOf(" Beijing")
        + "\tMichelle Obama visited\tMichelle Obama\t0\t1\n2\tSF501\tx\tper:title\tXIN_ENG_20071001.0111\t0\t4\tfounder\tfounder\t0\t-1\n");
  }

  /** Raw Freebase facts in DB 0, one mediator per conversion of FreebaseCleanup. */
  public static void writeFreebase() {
    Jedis db0 = db(0);
    // Each name set gets a German-tagged and an English-tagged value; FreebaseJobsTest expects the
    // English one in database 3.
    String[][] names = {{"/m/obama", "Barack Obama"}, {"/m/michelle", "Michelle Obama"}, {"/m/gates", "Bill Gates"},
        {"/m/msft", "Microsoft"}, {"/m/lecturer", "Lecturer"}, {"/m/chairman", "Chairman"}, {"/m/senate", "Senate"}};
    for (String[] n : names) {
      db0.sadd(encode(n[0], "/type/object/name"), dv("/lang/de", n[1] + " (de)"), dv("/lang/en", n[1]));
    }
    fact(db0, "/people/marriage/spouse", "/m/mar1", "/m/obama", "/m/michelle");
    fact(db0, "/organization/organization_founder/organizations_founded", "/m/gates", "/m/msft");
    String et = "/business/employment_tenure/";
    // Mediator /m/et1 ties person, company and title, which the cleanup turns into one relation
    // with the title in brackets.
    fact(db0, et + "person", "/m/et1", "/m/obama");
    fact(db0, et + "company", "/m/et1", "/m/msft");
    fact(db0, et + "title", "/m/et1", "/m/lecturer");
    fact(db0, "/organization/organization_membership/member", "/m/om1", "/m/obama");
    fact(db0, "/organization/organization_membership/organization", "/m/om1", "/m/msft");
    String bm = "/organization/organization_board_membership/";
    fact(db0, bm + "member", "/m/bm1", "/m/gates");
    fact(db0, bm + "organization", "/m/bm1", "/m/msft");
    // The board title is a plain value with no destination id, unlike the leadership role, which
    // points to /m/chairman.
    db0.sadd(encode("/m/bm1", bm + "title"), dv(null, "Director"));
    fact(db0, "/organization/leadership/person", "/m/ld1", "/m/gates");
    fact(db0, "/organization/leadership/organization", "/m/ld1", "/m/msft");
    fact(db0, "/organization/leadership/role", "/m/ld1", "/m/chairman");
    // The committee facts chain two mediators: /m/com1 to /m/cm1 to /m/obama.
    fact(db0, "/organization/organization_committee/committee_of", "/m/com1", "/m/senate");
    fact(db0, "/organization/organization_committee/members", "/m/com1", "/m/cm1");
    fact(db0, "/organization/organization_committee_membership/member", "/m/cm1", "/m/obama");
    db0.disconnect();
  }

  /** subject is listed under the property, and each dest is stored as a record under (subject, property). */
  private static void fact(Jedis db0, String property, String subject, String... dests) {
    db0.sadd(property, subject);
    for (String dest : dests) {
      db0.sadd(encode(subject, property), dv(dest, null));
    }
  }

  /** A DestValue record: per field a flag byte, 1 followed by the field as FbRedisBasics encodes it. */
  private static byte[] dv(String dest, String value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String field : new String[]{dest, value}) {
      // A lone 0 byte marks a missing field, so dv(dest, null) is 1, the dest's encoding, then 0.
      out.write(field == null ? 0 : 1);
      if (field != null) {
        byte[] b = encode(field).array();
        out.write(b, 0, b.length);
      }
    }
    return out.toByteArray();
  }

  /** A connection to database n of the tests' Redis, emptied. */
  public static Jedis db(int n) {
    // Flushes the selected database on every call, so call it before a job writes there, never
    // after.
    Jedis jedis = RedisInfo.connectOnLocal();
    jedis.select(n);
    jedis.flushDB();
    return jedis;
  }

  public interface Main {
    void run() throws Exception;
  }

  /** Runs a main and returns what it printed. */
  public static String stdout(Main main) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // System.out is restored in finally even when the main throws, so later output is not lost
    // into the buffer.
    System.setOut(new PrintStream(buf, true, "UTF-8"));
    try {
      main.run();
    } finally {
      System.setOut(old);
    }
    return buf.toString("UTF-8");
  }

  /**
   * Files.write replaces an earlier file, so each setUp starts from the same input.
   */
  public static void write(String path, String text) throws IOException {
    File f = new File(path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }
}
