/*
 * Extends Mention with the whole token sequence the mention came from and its token range within
 * it, start inclusive and end exclusive, as MentionBuilder sets them. The sequence is the same
 * object NerStripper iterated, so the offsets count positions in its iteration order.
 */
package cc.dornetix.user.dietz.tacco.nlp;

import cc.dornetix.user.dietz.tacco.features.data.MongoToken;

public class TokenMentionWithContext extends Mention{

    private final Iterable<MongoToken> tokenSeq;
    private final int beginTokenOffset;
    private final int endTokenOffset;

    public TokenMentionWithContext(String text, String docId, PositionInfo positionInfo, NlpInfo nlpInfo, boolean isEntityTitle, Iterable<MongoToken> tokenSeq, int beginTokenOffset, int endTokenOffset) {
        super(text, docId, positionInfo, nlpInfo, isEntityTitle);
        this.tokenSeq = tokenSeq;
        this.beginTokenOffset = beginTokenOffset;
        this.endTokenOffset = endTokenOffset;
    }

    public Iterable<MongoToken> getTokenSeq() {
        return tokenSeq;
    }

    public int getBeginTokenOffset() {
        return beginTokenOffset;
    }

    public int getEndTokenOffset() {
        return endTokenOffset;
    }
}
