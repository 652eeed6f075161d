/*
 * Holds one parsed knowledge-base entity: title, type, id, name, wiki text, infobox class, fact
 * values by fact name, and entity links grouped by fact name. Fields are final, but the two maps
 * are stored as passed and stay mutable.
 */
package cc.dornetix.user.dietz.tackbp.triplestore;

import java.util.ArrayList;
import java.util.HashMap;

public class ParsedKbEntity {
    public final String wikiTitle, enttype, id, name, wikiText, infoboxclass;
    public final HashMap<String, String> facts;
    public final HashMap<String, ArrayList<ReadTacKbWikitext.ELink>> factlinks;


    public ParsedKbEntity(String wikiTitle, String enttype, String id, String name, String wikiText, String infoboxclass, HashMap<String, String> facts, HashMap<String, ArrayList<ReadTacKbWikitext.ELink>> factlinks) {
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
        // Shows at most 30 characters of wikiText; a null wikiText, facts or factlinks makes this
        // throw NullPointerException.
        return "KbEntity(wikiTitle=" + wikiTitle + ", enttype=" + enttype + ", id=" + id + ", name=" + name + ", infoboxclass=" + infoboxclass
                + ", facts=" + facts.toString() + ", elinks=" + factlinks.toString() +
                 ", wikiText=\n" + wikiText.substring(0, Math.min(30, wikiText.length())) + "[...])";
    }
}
