/*
 * Wraps a mention's NER type, which is set once and read through getNerType.
 */
package cc.dornetix.user.dietz.tacco.nlp;

public class NlpInfo {
    private String nerType;

    public NlpInfo(String nerType) {
        this.nerType = nerType;
    }

    public String getNerType() {
        return nerType;
    }
}
