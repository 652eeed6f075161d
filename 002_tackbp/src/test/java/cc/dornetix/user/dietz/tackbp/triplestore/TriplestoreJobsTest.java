/*
 * Writes the TAC corpus and empties Redis database 1 before each test, runs a loader or reader,
 * and checks the keys it stores or what it prints. Paths in the source index are relative to the
 * source directory. KB fields land in per-entity hashes and sets, and links between entities are
 * kept in both directions.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import static cc.dornetix.user.dietz.tackbp.TacTestData.db;
import static cc.dornetix.user.dietz.tackbp.TacTestData.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.dornetix.user.dietz.tackbp.TacTestData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Jobs 1-5: the source index, the KB loaders and readers, and the DB 2 purge. */
public class TriplestoreJobsTest {
  private Jedis db1;

  @Before
  public void setUp() throws Exception {
    TacTestData.writeCorpus();
    db1 = db(1);
  }

  @Test
  public void readAllTacSourceMapsEachDocIdToItsPath() {
    ReadAllTacSource.main(new String[0]);
    // The stored path starts with '/' and is relative to RedisInfo.sourceDir, keeping the nw
    // subdirectory.
    assertEquals("/nw/AFP_ENG_20070101.0001.sgm", db1.get("tacDocId:AFP_ENG_20070101.0001"));
    assertEquals("/nw/APW_ENG_20070102.0002.sgm", db1.get("tacDocId:APW_ENG_20070102.0002"));
    assertEquals("/XIN_ENG_20071001.0111.sgm", db1.get("tacDocId:XIN_ENG_20071001.0111"));
    // Three files give three keys, so the index holds nothing but the docid mappings.
    assertEquals(3, (long) db1.dbSize());
  }

  @Test
  public void readTacKbStoresMetaFactsTypesAndLinks() throws Exception {
    ReadTacKb.main(new String[0]);
    assertEquals(new HashSet<String>(Arrays.asList("E0792421", "E0000002")), db1.smembers("entityIds"));
    // Both KB entities are PER, so the type set equals the set of all ids.
    assertEquals(db1.smembers("entityIds"), db1.smembers("tacEnttypeIds:PER"));
    assertEquals("{enttype=PER, infoboxclass=Infobox President, name=Barack Obama, sourcefile=kb_part-0001.xml, witkititle=Barack_Obama}",
        new TreeMap<String, String>(db1.hgetAll("tacEntityMeta:E0792421")).toString());
    assertEquals("Honolulu, Hawaii", db1.hget("tacEntityFacts:E0792421", "birth_place"));
    assertEquals(new HashSet<String>(Arrays.asList("E0000002")), db1.smembers("tacOutFactLinks:E0792421"));
    // E0792421 links to E0000002 and back, so the partner is both an out-link and an in-link.
    assertEquals(new HashSet<String>(Arrays.asList("E0000002")), db1.smembers("tacInFactLinks:E0792421"));
    // The link hash records which fact carries the link, here fact0 for the single spouse fact.
    assertEquals("spouse", db1.hget("factLink:E0792421:E0000002", "fact0"));
  }

  @Test
  public void readTacKbLoadsEntitiesWithoutFactsAndTheRestOfTheFile() throws Exception {
    File kb = new File("target/test-data/kb-nofacts/kb.xml");
    // Covers an entity with no facts element, one with an empty facts element, and a fact with
    // text but no link.
    TacTestData.write(kb.getPath(), "<knowledge_base>\n"
        + "<entity wiki_title=\"Chicago\" type=\"GPE\" id=\"E1\" name=\"Chicago\"><wiki_text>city</wiki_text></entity>\n"
        + "<entity wiki_title=\"Hawaii\" type=\"GPE\" id=\"E2\" name=\"Hawaii\"><facts class=\"Infobox State\"></facts></entity>\n"
        + "<entity wiki_title=\"Honolulu\" type=\"GPE\" id=\"E3\" name=\"Honolulu\"><facts class=\"Infobox City\">"
        + "<fact name=\"state\">Hawaii</fact></facts></entity>\n</knowledge_base>\n");
    new ReadTacKb().processKBFile(kb);
    assertEquals(new HashSet<String>(Arrays.asList("E1", "E2", "E3")), db1.smembers("entityIds"));
    // With no facts element the meta hash has no infoboxclass, while an empty facts element still
    // records its class.
    assertEquals("{enttype=GPE, name=Chicago, sourcefile=kb.xml, witkititle=Chicago}",
        new TreeMap<String, String>(db1.hgetAll("tacEntityMeta:E1")).toString());
    assertEquals("Infobox State", db1.hget("tacEntityMeta:E2", "infoboxclass"));
    assertEquals("Hawaii", db1.hget("tacEntityFacts:E3", "state"));
  }

  @Test
  public void readTacKbWikitextHandsOnEachEntityWithItsWikiText() throws Exception {
    final List<String> seen = new ArrayList<String>();
    new ReadTacKbWikitext(new TacKbEntryHandler() {
      public void foundKbEntry(ParsedKbEntity e, String filename) {
        seen.add(filename + " " + e.id + " " + e.name + " " + e.enttype + " " + e.wikiTitle + ": " + e.wikiText);
      }
    }).processAllKbFiles();
    // Entities arrive in file order, each with its file name and CDATA wiki text, line break
    // included.
    assertEquals(Arrays.asList("kb_part-0001.xml E0792421 Barack Obama PER Barack_Obama: Barack Obama\nis a president.",
        "kb_part-0001.xml E0000002 Michelle Obama PER Michelle_Obama: Michelle Obama\nis a lawyer."), seen);
    ReadTacKbWikitext.main(new String[0]);
  }

  @Test
  public void readKbPrintsTheStoredEntityAndItsLinks() throws Exception {
    ReadTacKb.main(new String[0]);
    String out = stdout(() -> ReadKb.main(new String[0]));
    assertTrue(out, out.contains("facts = {"));
    assertTrue(out, out.contains("birth_place=Honolulu, Hawaii"));
    // Only one spouse fact links the pair, so the second printed link fact is null.
    assertTrue(out, out.contains("E0792421 -> E0000002\nlinkFact1 = spouse\nlinkFact2 = null\ninlinkedEids = [E0792421]\n"));
  }

  @Test
  public void redisAdminEmptiesDb2() throws Exception {
    Jedis db2 = db(2);
    // Keys are put in database 2 first so the test shows RedisAdmin removing them.
    db2.mset("a", "1", "b", "2");
    String out = stdout(() -> RedisAdmin.main(new String[0]));
    assertEquals(0, (long) db2.dbSize());
    assertTrue(out, out.endsWith("jedis.dbSize() = 0\nkey = null\nval = null\n"));
  }
}
