/*
 * Scans a token sequence and groups each run of adjacent tokens that share a kept NER tag within
 * one sentence into a TokenMentionWithContext, using a MentionBuilder. Tags outside the four
 * listed types are treated as "O", and an "O" tag breaks a run.
 */
package cc.dornetix.user.dietz.tacco.nlp;

import cc.dornetix.user.dietz.tacco.features.data.MongoToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NerStripper {
    /**
     * A null tag is not in this list, so discardNer maps it to "O" as well.
     */
    private static final List<String> INCLUDE_NER = Arrays.asList("PERSON", "ORGANIZATION", "LOCATION", "MISC");

    private boolean discardNer(String ner) {
        return !INCLUDE_NER.contains(ner);
    }

    /**
     * The builder is kept across calls; each call leaves it empty, because produceMention resets
     * it.
     */
    private MentionBuilder mentionBuilder = new MentionBuilder();

    public ArrayList<TokenMentionWithContext> getMentions(Iterable<MongoToken> tokenSeq, String docId, boolean isTitleEntity) {
        ArrayList<TokenMentionWithContext> foundNamedEntities = new ArrayList<TokenMentionWithContext>();

        mentionBuilder.setTokenSeq(tokenSeq);
        mentionBuilder.setDocId(docId);
        mentionBuilder.setIsTitleEntity(isTitleEntity);

        String lastNer = "O";
        int lastSentence = 0;
        // Counts tokens over the whole sequence, not per sentence, and becomes each mention's
        // token range.
        int tokenOffset = 0;
        for (MongoToken token : tokenSeq) {
            // A sentence change closes any open mention, so a run never spans two sentences even
            // when the tag stays the same.
            if (lastSentence != token.getSentId()) {
                if (mentionBuilder.hasProduct()) {
                    foundNamedEntities.add(mentionBuilder.produceMention());
                }
                mentionBuilder.reset();
            }

            String ner = token.getNer();

            if (discardNer(ner)) {
                ner = "O";
            }
            // Example: tags LOCATION, LOCATION, O, PERSON at offsets 0 to 3 give a LOCATION
            // mention with range 0 to 2, closed when the O tag arrives, and a PERSON mention with
            // range 3 to 4, emitted after the loop. Adjacent entities of the same type in one
            // sentence merge into one mention.
            if (!lastNer.equals(ner)) {
                if (mentionBuilder.hasProduct()) {
                    foundNamedEntities.add(mentionBuilder.produceMention());
                }
                mentionBuilder.reset();
            }

            if (!ner.equals("O")) {
                mentionBuilder.addToken(token.getWord(), ner, token.getCharOffsetBegin(), token.getCharOffsetEnd(), token.getSentId(), tokenOffset);
            }

            lastSentence = token.getSentId();
            lastNer = ner;
            tokenOffset++;
        }
        // Emits a mention that runs up to the last token.
        if (mentionBuilder.hasProduct()) {
            foundNamedEntities.add(mentionBuilder.produceMention());
        }
        return foundNamedEntities;
    }
}
