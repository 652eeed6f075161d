/*
 * Fills database 0 with raw facts and empties database 3 before each test, runs FreebaseCleanup,
 * then checks the relations stored per Freebase id and what ReadCleanbase prints.
 */
package cc.dornetix.user.dietz.tackbp.freebase;

import static cc.dornetix.user.dietz.tackbp.TacTestData.db;
import static cc.dornetix.user.dietz.tackbp.TacTestData.stdout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cc.dornetix.user.dietz.tackbp.TacTestData;

import java.util.Collections;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Jobs 6 and 7: raw Freebase facts (DB 0) to TAC relations (DB 3), and their print-out. */
public class FreebaseJobsTest {
  private Jedis db3;

  @Before
  public void setUp() {
    TacTestData.writeFreebase();
    db3 = db(3);
    FreebaseCleanup.main(new String[0]);
  }

  @Test
  public void freebaseCleanupRunsEveryConversion() {
    // Each mediator collapses into one field on the person, named after the relation, with a
    // bracketed title or role where the mediator has one.
    assertEquals("{committeeMemberOf 0=/m/senate, employedBy (Lecturer) 0=/m/msft, name 0=Barack Obama,"
        + " organizationMemberOf 0=/m/msft, spouse 0=/m/michelle}", new TreeMap<String, String>(db3.hgetAll("/m/obama")).toString());
    assertEquals("{leaderOfOrganization (Chairman) 0=/m/msft, name 0=Bill Gates, organizationBoardMemberOf (Director) 0=/m/msft,"
        + " organizationFounderOf 0=/m/msft}", new TreeMap<String, String>(db3.hgetAll("/m/gates")).toString());
    assertEquals("{name 0=Michelle Obama, spouse 0=/m/obama}", new TreeMap<String, String>(db3.hgetAll("/m/michelle")).toString());
    // Names are also indexed lowercased, mapping the name to the ids that carry it.
    assertEquals(Collections.singleton("/m/gates"), db3.smembers("name:bill gates"));
  }

  @Test
  public void readCleanbasePrintsFactsWithNames() throws Exception {
    String out = stdout(() -> ReadCleanbase.main(new String[0]));
    // ReadCleanbase looks the entity up by its lowercased name, then prints each relation's target
    // with that target's name.
    assertTrue(out, out.contains("name = barack obama\nsrcId = /m/obama\nname = Barack Obama\n"));
    assertTrue(out, out.contains("spouse 0: /m/michelle (Michelle Obama)\n"));
    assertTrue(out, out.contains("name 0: Microsoft (?)\n"));
  }
}
