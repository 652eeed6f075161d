/*
 * Streams every .xml knowledge-base file in RedisInfo.kbDir through a SAX handler that keeps each
 * entity's attributes and wiki text, and reports each finished entity as a ParsedKbEntity, along
 * with its file name, to the TacKbEntryHandler given at construction. Facts, infobox class and
 * links are not read, so each entity arrives with empty fact and link maps and a null infobox
 * class. main supplies a handler that forwards entities to WriteToJedis over one Redis connection.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import cc.dornetix.user.dietz.tackbp.triplestore.sax.ResultFoundException;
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

public class ReadTacKbWikitext {

    private final TacKbEntryHandler tacKbEntryHandler;

    public ReadTacKbWikitext(TacKbEntryHandler tacKbEntryHandler) {
        this.tacKbEntryHandler = tacKbEntryHandler;
    }

    /**
     * Called once per entity end tag with the file name set on the handler.
     */
    public void foundKbEntry(ParsedKbEntity parsedKbEntry, String kbFilename) throws ResultFoundException {
        tacKbEntryHandler.foundKbEntry(parsedKbEntry, kbFilename);
    }

    /**
     * Kept for ParsedKbEntity's link lists; this reader never creates one.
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
     * Like ReadTacKb's handler, but acts only on entity and wiki_text tags, so fact, facts and
     * link tags are skipped.
     */
    private class KbSaxHandler extends TacDefaultHandler {

        private boolean inEntity = true;
        private HashMap<String, Boolean> flags = new HashMap<String, Boolean>();

        private HashMap<String, String> data = new HashMap<String, String>();
        private String lastFact = "";
        private HashMap<String, String> factData = new HashMap<String, String>();
        /**
         * Null until the first entity start, where resetQueryData creates an empty map.
         */
        private HashMap<String, ArrayList<ELink>> factLinks;
        private String entityId;
        /**
         * Must be set before parsing; every entity from the file is reported with it.
         */
        private String kbFilename;

        public KbSaxHandler() {
        }

        private void resetQueryData() {
            data = new HashMap<String, String>();
            factData = new HashMap<String, String>();
            factLinks = new HashMap<String, ArrayList<ELink>>();
            flags = new HashMap<String, Boolean>();
        }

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
            if ("wiki_text".equalsIgnoreCase(tagName)) {
                flags.put(tagName.toLowerCase(), true);
                resetResultString();
            }
        }

        public void endTag(String tagName) throws SAXException {
            if ("entity".equals(tagName))  {
                inEntity = false;
                // A ResultFoundException from the entry handler propagates out of endTag and ends
                // the parse of the current file.
                ReadTacKbWikitext.this.foundKbEntry(
                        new ParsedKbEntity(data.get("wiki_title"), data.get("type"), data.get("id"), data.get("name"), data.get("wiki_text"), data.get("infoboxclass"), factData, factLinks),
                        kbFilename);
                resetResultString();
            } else if ("wiki_text".equalsIgnoreCase(tagName))  {
                // Stores the collected wiki text and lowers the flag so text outside wiki_text is
                // not taken.
                data.put("wiki_text", getResultString());
                flags.put(tagName.toLowerCase(), false);
                resetResultString();
            }
        }

        public boolean shouldTakeChars() {
            return isFlag("wiki_text");
        }

        private boolean isFlag(String tag) {
            return flags.containsKey(tag) && flags.get(tag);
        }

        /**
         * Unlike ReadTacKb's handler, closes no connection; main closes its own after all files.
         */
        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        public void setKbFilename(String kbFilename) {
            this.kbFilename = kbFilename;
        }
    }

    public void processKBFile(File file) throws IOException, SAXException {
        final String kbfilename = file.getName();
        KbSaxHandler handler = new KbSaxHandler();
        handler.setKbFilename(kbfilename);
        XMLReader xr = TacSaxHelper.createXMLReader(handler);
        // The reader closes when parsing ends or throws.
        try (FileReader r = new FileReader(file)) {
            xr.parse(new InputSource(r));
        }
    }

    public void processAllKbFiles() throws IOException, SAXException {
        // listFiles returns null if kbDir is not a readable directory, making the loop throw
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

    public static class WriteToJedis {

        private Util util = new Util();

        void addKbToJedis(ParsedKbEntity kbEntity, Jedis jedis, String kbFilename) {
            util.print10th("*");
        }

    }

    public static void main(String[] args) throws IOException, SAXException {
        // One connection shared by all files and entities, closed only after processAllKbFiles
        // returns normally.
        final Jedis jedisWriter = RedisInfo.connectOnLocal();
        final WriteToJedis writeToJedis = new WriteToJedis();
        TacKbEntryHandler handler = new TacKbEntryHandler() {
            // Forwards every entity, with its file name, to WriteToJedis on the shared connection.
            public void foundKbEntry(ParsedKbEntity kbEntity, String kbFilename) throws ResultFoundException {
                writeToJedis.addKbToJedis(kbEntity, jedisWriter, kbFilename);
            }
        };

        ReadTacKbWikitext me = new ReadTacKbWikitext(handler);
        me.processAllKbFiles();
        jedisWriter.disconnect();
    }
}
