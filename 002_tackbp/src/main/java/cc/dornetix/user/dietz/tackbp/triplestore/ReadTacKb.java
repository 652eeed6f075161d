/*
 * Loads every .xml knowledge-base file in RedisInfo.kbDir into a local Redis, writing each entity
 * as soon as the SAX stream closes its entity element. KbSaxHandler collects the entity's
 * attributes, infobox class, each fact's text and the entity ids linked from within each fact,
 * then hands a KbEntity to foundData. addKbToJedis spreads it over id sets, a meta hash, a facts
 * hash, outgoing and incoming link sets and one hash per linked pair holding the fact names. Each
 * file gets its own JedisWriter, whose connection and file name serve all entities in that file.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.TacDefaultHandler;
import cc.dornetix.user.dietz.tackbp.triplestore.sax.TacSaxHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import redis.clients.jedis.Jedis;

public class ReadTacKb {

    private Util util = new Util();
    
    /**
     * A link from one entity to another found inside a fact; only toEntityId and fact are read by
     * addKbToJedis.
     */
    public static class ELink {
        private final String fromEntityId, toEntityId, anchorText, fact;

        public ELink(String fromEntityId, String toEntityId, String anchorText, String fact) {
            this.fromEntityId = fromEntityId;
            this.toEntityId = toEntityId;
            this.anchorText = anchorText;
            this.fact = fact;
        }

        @Override
        public String toString() {
            return "ELink(fromEntityId="+fromEntityId+ " toEntityId=" + toEntityId + " anchorText=" + anchorText + " fact=" + fact + ")";
        }
    }

    /**
     * Same shape as ParsedKbEntity, but with private fields that the enclosing class reads
     * directly.
     */
    public static class KbEntity {
        private final String wikiTitle, enttype, id, name, wikiText, infoboxclass;
        private final HashMap<String, String> facts;
        private final HashMap<String, ArrayList<ELink>> factlinks;


        public KbEntity(String wikiTitle, String enttype, String id, String name, String wikiText, String infoboxclass, HashMap<String, String> facts, HashMap<String, ArrayList<ELink>> factlinks) {
            this.wikiTitle = wikiTitle;
            this.enttype = enttype;
            this.id = id;
            this.name = name;
            this.wikiText = wikiText;
            this.infoboxclass = infoboxclass;
            this.facts = facts;
            this.factlinks = factlinks;
        }

        @Override
        public String toString() {
            return "KbEntity(wikiTitle=" + wikiTitle + ", enttype=" + enttype + ", id=" + id + ", name=" + name + ", infoboxclass=" + infoboxclass
                    + ", facts=" + facts.toString() + ", elinks=" + factlinks.toString() +
                     ", wikiText=\n" + wikiText.substring(0, Math.min(30, wikiText.length())) + "[...])";
        }
    }

    /**
     * Adds to existing Redis data rather than replacing it: ids go into sets, meta fields
     * overwrite same-named fields, facts are merged into the hash, and link facts take new
     * numbered fields, so loading the same file twice duplicates link facts.
     */
    void addKbToJedis(KbEntity kbEntity, JedisWriter jedisWriter) {
        util.print10th("*");

        String kbFilename = jedisWriter.kbFilename;
        Jedis jedis = jedisWriter.jedis;

        // entityIds lists every loaded entity; the second set groups ids by entity type, e.g. PER.
        jedis.sadd("entityIds", kbEntity.id);
        jedis.sadd(RedisWrapping.entityTypeToIdsS(kbEntity.enttype), kbEntity.id);

        // meta
        String metakey = RedisWrapping.keyEntityKbMetaH(kbEntity.id);
        // A missing attribute (e.g. the class of an entity without facts) is left out of the hash.
        if (kbEntity.name != null) jedis.hset(metakey, "name", kbEntity.name);
        if (kbEntity.wikiTitle != null) jedis.hset(metakey, "witkititle", kbEntity.wikiTitle);
        if (kbEntity.enttype != null) jedis.hset(metakey, "enttype", kbEntity.enttype);
        if (kbEntity.infoboxclass != null) jedis.hset(metakey, "infoboxclass", kbEntity.infoboxclass);
        // Only the file name, not its directory, as passed in by processKBFile.
        jedis.hset(metakey, "sourcefile", kbFilename);

        // facts; HMSET needs at least one field, so an entity without facts stores no hash
        if (!kbEntity.facts.isEmpty()) {
            jedis.hmset(RedisWrapping.keyEntityKbFactsH(kbEntity.id), kbEntity.facts);
        }

        // links
        for (String factKey : kbEntity.factlinks.keySet()) {
            for (ELink elink : kbEntity.factlinks.get(factKey)) {
                jedis.sadd(RedisWrapping.outFactLinksS(kbEntity.id), elink.toEntityId);
                jedis.sadd(RedisWrapping.inFactLinksS(elink.toEntityId), kbEntity.id);
                long returnVal = 0;
                int suffix = 0;
                // find the first free "factN" field for this link
                while (returnVal == 0) {
                    // hsetnx returns 0 while the field exists; e.g. with fact0 and fact1 taken,
                    // the third call writes fact2 and ends the loop.
                    returnVal = jedis.hsetnx(RedisWrapping.factLinkH(kbEntity.id, elink.toEntityId), "fact" + suffix, elink.fact);
                    suffix++;
                }
            }
        }
    }

    public void foundData(KbEntity kbEntity, JedisWriter jedisWriter) {
        addKbToJedis(kbEntity, jedisWriter);
    }

    /**
     * Per-entity state is rebuilt at each entity start; lastFact and entityId carry over between
     * tags so links can be grouped under the fact and entity they appear in.
     */
    private class KbSaxHandler extends TacDefaultHandler {

        private boolean inEntity = true;
        private HashMap<String, Boolean> flags = new HashMap<String, Boolean>();

        private HashMap<String, String> data = new HashMap<String, String>();
        /**
         * Links met before any fact tag are grouped under this empty name.
         */
        private String lastFact = "";
        private HashMap<String, String> factData = new HashMap<String, String>();
        /**
         * Null until the first entity start, where resetQueryData creates it.
         */
        private HashMap<String, ArrayList<ELink>> factLinks;
        private String entityId;

        private final JedisWriter jedisWriter;

        public KbSaxHandler(JedisWriter jedisWriter) {
            this.jedisWriter = jedisWriter;
        }

        private void resetQueryData() {
            data = new HashMap<String, String>();
            factData = new HashMap<String, String>();
            factLinks = new HashMap<String, ArrayList<ELink>>();
            flags = new HashMap<String, Boolean>();
        }

        /**
         * Tags are matched case-insensitively except entity, which must be lowercase.
         */
        public void startTag(String tagName, Attributes atts) throws SAXException {
            if ("entity".equals(tagName)) {
                inEntity = true;
                resetQueryData();
                data.put("wiki_title", atts.getValue("wiki_title"));
                data.put("type", atts.getValue("type"));
                entityId = atts.getValue("id");
                data.put("id", entityId);
                data.put("name", atts.getValue("name"));
                resetResultString();
            }
            if ("facts".equalsIgnoreCase(tagName)) {
                data.put("infoboxclass", atts.getValue("class"));
            }
            if ("fact".equalsIgnoreCase(tagName)) {
                lastFact = atts.getValue("name");
                resetResultString();
                // Sets the flag read by shouldTakeChars until the matching end tag.
                flags.put(tagName.toLowerCase(), true);
            }
            if ("wiki_text".equalsIgnoreCase(tagName)) {
                flags.put(tagName.toLowerCase(), true);
                resetResultString();
            }
            if ("link".equalsIgnoreCase(tagName)) {
                String eid = atts.getValue("entity_id");
                // Links without an entity_id, or with an empty one, are not recorded.
                if (eid != null && !"".equals(eid)) {
                    if (!factLinks.containsKey(lastFact)) {
                        factLinks.put(lastFact, new ArrayList<ELink>());
                    }
                    // Anchor text is not captured, so it stays null.
                    factLinks.get(lastFact).add(new ELink(entityId, eid, null, lastFact));
                }
            }
        }

        public void endTag(String tagName) throws SAXException {
            if ("entity".equals(tagName))  {
                inEntity = false;
                // Passes the current maps by reference; the next entity start replaces them with
                // new maps instead of clearing them, so this entity's data is not overwritten.
                ReadTacKb.this.foundData(
                        new KbEntity(data.get("wiki_title"), data.get("type"), data.get("id"), data.get("name"), data.get("wiki_text"), data.get("infoboxclass"), factData, factLinks),
                        jedisWriter);
                resetResultString();
            } else if ("fact".equalsIgnoreCase(tagName)) {
                // Text of the fact just closed, keyed by its name; a repeated fact name keeps only
                // the last text.
                factData.put(lastFact, getResultString());
                flags.put(tagName.toLowerCase(), false);
                resetResultString();
            }
            if ("wiki_text".equalsIgnoreCase(tagName))  {
                data.put("wiki_text", getResultString());
                flags.put(tagName.toLowerCase(), false);
                resetResultString();
            }
        }

        /**
         * True between a fact or wiki_text start tag and its end tag, per the flags.
         */
        public boolean shouldTakeChars() {
            return isFlag("fact") || isFlag("wiki_text");
        }

        private boolean isFlag(String tag) {
            return flags.containsKey(tag) && flags.get(tag);
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
            // Closes this file's connection once the whole document has been parsed.
            jedisWriter.disconnect();
        }
    }

    /**
     * Pairs one connection with the name of the file being loaded, for the lifetime of that file's
     * parse.
     */
    private static class JedisWriter {
        private final String kbFilename;
        private final Jedis jedis;

        public JedisWriter(String kbFilename) {
            this.kbFilename = kbFilename;
            this.jedis = RedisInfo.connectOnLocal();
        }

        public void disconnect() {
            jedis.disconnect();
        }
    }

    public void processKBFile(File file) throws IOException, SAXException {
        JedisWriter jedis = new JedisWriter(file.getName());
        KbSaxHandler handler = new KbSaxHandler(jedis);
        XMLReader xr = TacSaxHelper.createXMLReader(handler);
        try (FileReader r = new FileReader(file)) {
            xr.parse(new InputSource(r));
        } finally {
            // Also closes the connection when parsing throws before endDocument.
            jedis.disconnect();
        }
    }

    private void processKbFiles() throws IOException, SAXException {
        // listFiles returns null when kbDir is not a readable directory, and the loop then throws
        // NullPointerException.
        File[] files = new File(RedisInfo.kbDir).listFiles(new FilenameFilter() {
            public boolean accept(File file, String name) {
                return name.endsWith(".xml");
            }
        });
        for (File file : files) {
            System.out.println(file.getName());
            processKBFile(file);
        }
    }

    /**
     * An exception from any file ends the whole run; entities already written stay in Redis.
     */
    public static void main(String[] args) throws IOException, SAXException {
        ReadTacKb me = new ReadTacKb();
        me.processKbFiles();
    }
}
