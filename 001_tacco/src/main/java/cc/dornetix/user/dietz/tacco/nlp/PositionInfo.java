/*
 * Holds a mention's character span and sentence id. MentionBuilder takes the start from the first
 * token and the end from the last, so the span covers the whole run; there are no setters.
 */
package cc.dornetix.user.dietz.tacco.nlp;

public class PositionInfo {
    private int charOffsetBegin;
    private int charOffsetEnd;
    private final int sentenceId;

    public PositionInfo(int charOffsetBegin, int charOffsetEnd, int sentenceId) {
        this.charOffsetBegin = charOffsetBegin;
        this.charOffsetEnd = charOffsetEnd;
        this.sentenceId = sentenceId;
    }

    public int getCharOffsetBegin() {
        return charOffsetBegin;
    }

    public int getCharOffsetEnd() {
        return charOffsetEnd;
    }

    public int getSentenceId() {
        return sentenceId;
    }
}
