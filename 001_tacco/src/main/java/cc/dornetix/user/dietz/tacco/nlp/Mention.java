/*
 * Bundles a mention's surface text, document id, position, NLP info and whether it is an entity
 * title. It offers only getters, so every value is fixed once the constructor runs.
 */
package cc.dornetix.user.dietz.tacco.nlp;

public class Mention {
    private String text;
    private PositionInfo positionInfo;
    private String docId;
    private NlpInfo nlpInfo;
    /**
     * Filled from the constructor's entityTitle argument and read back by isThisEntityTitle.
     */
    private boolean isEntityTitle;

    public Mention(String text, String docId, PositionInfo positionInfo, NlpInfo nlpInfo, boolean entityTitle) {
        this.text = text;
        this.positionInfo = positionInfo;
        this.docId = docId;
        this.nlpInfo = nlpInfo;
        isEntityTitle = entityTitle;
    }

    public String getText() {
        return text;
    }

    public PositionInfo getPositionInfo() {
        return positionInfo;
    }

    public String getDocId() {
        return docId;
    }

    public NlpInfo getNlpInfo() {
        return nlpInfo;
    }

    public boolean isThisEntityTitle() {
        return isEntityTitle;
    }

}
