/*
 * Checks the readers against small files written under target/test-data/rules: query order and
 * null fields, lenient per-document parsing with early stop, the missing-file error, and how the
 * KB loader stores facts and links in Redis database 1.
 */
package cc.dornetix.user.dietz.tackbp;

import static org.junit.Assert.assertEquals;

import cc.dornetix.user.dietz.tackbp.parse.TacSourceDocument;
import cc.dornetix.user.dietz.tackbp.parse.TacSourceReader;
import cc.dornetix.user.dietz.tackbp.triplestore.ReadTacKb;
import cc.dornetix.user.dietz.tackbp.triplestore.TacQuery;
import cc.dornetix.user.dietz.tackbp.triplestore.TacQueryReader;
import cc.dornetix.user.dietz.tackbp.triplestore.sax.ResultFoundException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/** The rules of the TAC query file, source document and KB file readers. */
public class ParsingRulesTest {
  private static final String DIR = "target/test-data/rules/";

  @Test
  public void queryFileGivesEachQueryInFileOrderWithAbsentTagsNull() throws Exception {
    // EL1 lacks enttype and nodeid, EL2 lacks entity and carries an extra <ignore> child, and
    // EL1's name " Abbott\n" must come back trimmed.
    TacTestData.write(DIR + "q.xml", "<?xml version=\"1.0\"?>\n<kbpentlink>\n<query id=\"EL1\"><name> Abbott\n</name>"
        + "<docid>D1</docid><entity>NIL0001</entity></query>\n<query id=\"EL2\"><name>AZ</name><docid>D2</docid>"
        + "<enttype>GPE</enttype><nodeid>E0000001</nodeid><ignore>x</ignore></query>\n</kbpentlink>\n");
    final List<String> seen = new ArrayList<String>();
    new TacQueryReader(q -> seen.add(q.getQueryId() + "|" + q.getQueryName() + "|" + q.getQueryDocId() + "|"
        + q.getQueryEntType() + "|" + q.getQueryNodeId() + "|" + q.getQueryEntity()), DIR + "q.xml").readQueryFile();
    assertEquals(Arrays.asList("EL1|Abbott|D1|null|null|NIL0001", "EL2|AZ|D2|GPE|E0000001|null"), seen);
  }

  @Test
  public void sourceFileIsReadLenientlyDocByDoc() throws Exception {
    // The second document has bare '&' and '<' that a strict XML parser would reject. Its id is
    // only in the DOC tag and its source only in the type attribute, and with no DOCTYPE its
    // doctype text is empty.
    TacTestData.write(DIR + "s.sgm", TacTestData.AFP + "<DOC id=\"eng-NG-1\" type=\"story\">\n<HEADLINE>Q&A</HEADLINE>\n"
        + "<TEXT>1 < 2 & <b>bold</b></TEXT>\n</DOC>\n");
    final List<TacSourceDocument> docs = new ArrayList<TacSourceDocument>();
    new TacSourceReader(docs::add).readSourceFile(DIR + "s.sgm");
    assertEquals(2, docs.size());
    assertEquals("AFP_ENG_20070101.0001", docs.get(0).getDocId());
    assertEquals(Arrays.asList("newswire", "NEWS STORY"), Arrays.asList(docs.get(0).getDoctypeInfo()));
    // DOCID and DOCTYPE are gone from the text, and the newline between headline and TEXT stays
    // while the ends are trimmed.
    assertEquals("Obama in Chicago\nSenator Barack Obama spoke in Chicago.", docs.get(0).getFulltext());
    assertEquals("eng-NG-1", docs.get(1).getDocId());
    assertEquals(Arrays.asList("story", ""), Arrays.asList(docs.get(1).getDoctypeInfo()));
    assertEquals("Q&A\n1 < 2 & bold", docs.get(1).getFulltext());

    docs.clear();
    // Throwing ResultFoundException from the first call ends the read quietly, so the second
    // document is never handed on.
    new TacSourceReader(doc -> {
      docs.add(doc);
      throw new ResultFoundException(doc.getDocId());
    }).readSourceFile(DIR + "s.sgm");
    assertEquals(1, docs.size());
  }

  @Test(expected = FileNotFoundException.class)
  public void missingSourceFileIsFileNotFound() throws Exception {
    new TacSourceReader(doc -> { }).readSourceFile(DIR + "none.sgm");
  }

  @Test
  public void kbFactsKeepLinkTextAndEveryFactLinkingTheSameEntity() throws Exception {
    // E1's owner fact holds two links, one with an empty entity_id, and its parent fact links E2 a
    // second time.
    TacTestData.write(DIR + "kb.xml", "<knowledge_base><entity wiki_title=\"A\" type=\"ORG\" id=\"E1\" name=\"A\">"
        + "<facts class=\"Infobox Company\"><fact name=\"owner\"><link entity_id=\"E2\">B</link> and <link entity_id=\"\">C</link></fact>"
        + "<fact name=\"parent\"><link entity_id=\"E2\">B Inc</link></fact></facts>"
        + "<wiki_text><![CDATA[A is a company.]]></wiki_text></entity></knowledge_base>");
    Jedis db1 = TacTestData.db(1);
    new ReadTacKb().processKBFile(new File(DIR + "kb.xml"));
    // A fact's value is its text with the link tags removed, so owner becomes "B and C".
    assertEquals("{owner=B and C, parent=B Inc}", new TreeMap<String, String>(db1.hgetAll("tacEntityFacts:E1")).toString());
    // Both facts naming E2 are kept under factLink:E1:E2, while the out-link set holds E2 once and
    // the empty entity_id adds nothing.
    assertEquals(new HashSet<String>(Arrays.asList("owner", "parent")), new HashSet<String>(db1.hvals("factLink:E1:E2")));
    assertEquals(new HashSet<String>(Arrays.asList("E2")), db1.smembers("tacOutFactLinks:E1"));
    assertEquals("Infobox Company", db1.hget("tacEntityMeta:E1", "infoboxclass"));
  }
}
