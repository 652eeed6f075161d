/*
 * Collects consecutive tokens into one mention and then emits it. A caller first sets docId, the
 * title flag and the token sequence, then feeds tokens through addToken. It then calls
 * produceMention or producePlainMention, which build the result from the collected text, character
 * span and token range and reset the builder for the next mention. The document settings survive
 * each reset.
 */
package cc.dornetix.user.dietz.tacco.nlp;

import cc.dornetix.user.dietz.tacco.features.data.MongoToken;

import java.util.NoSuchElementException;

public class MentionBuilder {
    private String text;
    private int beginChar;
    private int endChar;
    private int beginTokenOffset;
    private int endTokenOffset;
    /**
     * True once addToken has been called since the last reset; hasProduct reports it.
     */
    private boolean started = false;
    private String docId;
    private String nerType;
    private boolean titleEntity;
    private int sentenceId;
    private Iterable<MongoToken> tokenSeq;

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public void setIsTitleEntity(boolean isTitleEntity) {
        this.titleEntity = isTitleEntity;
    }

    public void setTokenSeq(Iterable<MongoToken> tokenSeq) {
        this.tokenSeq = tokenSeq;
    }


    /**
     * The first token sets the text, start positions, type and sentence. Each later token only
     * appends " " plus its string and moves the end char and end token offset. endTokenOffset is
     * exclusive: tokens at offsets 3 and 4 give the range 3 to 5. The assert checks the new type
     * against the stored one only when assertions are enabled; otherwise the first type is kept.
     */
    public void addToken(String string, String nerType, int beginChar, int endChar, int sentenceId, int tokenOffset) {
        if (!started) {
            text = string;
            this.beginChar = beginChar;
            this.endChar = endChar;
            this.nerType = nerType;
            this.sentenceId = sentenceId;
            beginTokenOffset = tokenOffset;
            endTokenOffset = tokenOffset + 1;
        } else {
            text += " " + string;
            this.endChar = endChar;
            endTokenOffset = (tokenOffset + 1);
            assert nerType.equals(this.nerType);
        }
        started = true;
    }

    public boolean hasProduct() {
        return started;
    }

    /**
     * Throws NoSuchElementException when nothing was collected. The mention is built before reset,
     * so it reads the values before they are cleared.
     */
    public TokenMentionWithContext produceMention() throws NoSuchElementException {
        if (hasProduct()) {
            TokenMentionWithContext mention = new TokenMentionWithContext(text, docId, new PositionInfo(beginChar, endChar, sentenceId), new NlpInfo(nerType), titleEntity, tokenSeq, beginTokenOffset, endTokenOffset);
            reset();
            return mention;
        }
        throw new NoSuchElementException();
    }

    public Mention producePlainMention() throws NoSuchElementException {
        if (hasProduct()) {
            Mention mention = new Mention(text, docId, new PositionInfo(beginChar, endChar, sentenceId), new NlpInfo(nerType), titleEntity);
            reset();
            return mention;
        }
        throw new NoSuchElementException();
    }

    /**
     * Clears only started, text and nerType. Offsets and sentence id keep their old values until
     * the next first addToken overwrites them, and docId, the title flag and the token sequence
     * are kept.
     */
    public void reset() {
        started = false;
        text = null;
        nerType = null;
    }

}
