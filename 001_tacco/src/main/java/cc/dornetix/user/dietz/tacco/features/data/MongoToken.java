/*
 * Holds one token of a document: its word, part-of-speech tag, named-entity tag and lemma, its
 * character span and position, the sentence and document it belongs to, two argument markers and a
 * list of coreferent tokens. The copy constructor builds a second token from an existing one and
 * can carry the markers over or leave them unset. Equality and hashing identify a token only by
 * its character span and docSentId.
 */
package cc.dornetix.user.dietz.tacco.features.data;

import java.util.ArrayList;

    public class MongoToken {
        
        
        /**
         * Typed as Object and null until set; the copy constructor takes it over as is.
         */
        private Object _id = null;
        private String word;
        private String pos;
        private String ner;
        private String lemma;
        /**
         * Both offsets take part in equals and hashCode, so changing them on a token already
         * stored in a hash-based collection leaves it filed under the old hash.
         */
        private int charOffsetBegin;
        private int charOffsetEnd;
        private int tokenOffset;
        
        /**
         * Both markers start false, and a copy made with copyArgMarkers false keeps them false, so
         * a copy can be re-marked without touching its source.
         */
        private boolean arg1 = false;
        private boolean arg2 = false;
        
        private int sentId;
        private String docId;
        private String docSentId;
        /**
         * Stays null until set; no empty list is ever created here.
         */
        private ArrayList<MongoToken> corefTokens = null;
        
        public MongoToken(){}
        
        /**
         * Every other field is copied from the source token. corefTokens receives the same list
         * reference, so adding to the copy's list also changes the source's list.
         */
        public MongoToken(MongoToken wrapping, boolean copyArgMarkers){
            this._id = wrapping.get_id();
            this.word = wrapping.getWord();
            this.pos = wrapping.getPos();
            this.ner = wrapping.getNer();
            this.lemma = wrapping.getLemma();
            this.charOffsetBegin = wrapping.getCharOffsetBegin();
            this.charOffsetEnd = wrapping.getCharOffsetEnd();
            this.tokenOffset = wrapping.getTokenOffset();
            this.sentId = wrapping.getSentId();
            this.docId = wrapping.getDocId();
            this.docSentId = wrapping.getDocSentId();
            corefTokens = wrapping.getCorefTokens();
            
            if(copyArgMarkers){
                this.arg1 = wrapping.isArg1();
                this.arg2 = wrapping.isArg2();
            }
        }

        public int getTokenOffset() {
            return tokenOffset;
        }

        public void setTokenOffset(int tokenOffset) {
            this.tokenOffset = tokenOffset;
        }

        public ArrayList<MongoToken> getCorefTokens() {
            return corefTokens;
        }

        public void setCorefTokens(ArrayList<MongoToken> corefTokens) {
            this.corefTokens = corefTokens;
        }

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public String getPos() {
            return pos;
        }

        public void setPos(String pos) {
            this.pos = pos;
        }

        public String getNer() {
            return ner;
        }

        public void setNer(String ner) {
            this.ner = ner;
        }

        public String getLemma() {
            return lemma;
        }

        public void setLemma(String lemma) {
            this.lemma = lemma;
        }

        public int getCharOffsetBegin() {
            return charOffsetBegin;
        }

        public void setCharOffsetBegin(int charOffsetBegin) {
            this.charOffsetBegin = charOffsetBegin;
        }

        public int getCharOffsetEnd() {
            return charOffsetEnd;
        }

        public void setCharOffsetEnd(int charOffsetEnd) {
            this.charOffsetEnd = charOffsetEnd;
        }

        public int getSentId() {
            return sentId;
        }

        public void setSentId(int sentId) {
            this.sentId = sentId;
        }

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public String getDocSentId() {
            return docSentId;
        }

        public void setDocSentId(String docSentId) {
            this.docSentId = docSentId;
        }
        
        public Object get_id() {
            return _id;
        }

        public void set_id(Object _id) {
            this._id = _id;
        }

        public boolean isArg1() {
            return arg1;
        }

        public void setArg1(boolean arg1) {
            this.arg1 = arg1;
        }

        public boolean isArg2() {
            return arg2;
        }

        public void setArg2(boolean arg2) {
            this.arg2 = arg2;
        }
        
        

        /**
         * Two tokens are equal when both character offsets match and their docSentIds are both
         * null or equal. Word, tags, lemma, markers, docId and sentId are ignored, so two tokens
         * at the same span with the same docSentId compare equal even if their words differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MongoToken)) return false;

            MongoToken that = (MongoToken) o;

            if (charOffsetBegin != that.charOffsetBegin) return false;
            if (charOffsetEnd != that.charOffsetEnd) return false;
            if (docSentId != null ? !docSentId.equals(that.docSentId) : that.docSentId != null) return false;
            
            return true;
        }

        /**
         * Combines exactly the three fields that equals compares, so equal tokens always hash
         * alike. For example, offsets 4 and 9 with a null docSentId give (31*4+9)*31+0 = 133*31 =
         * 4123.
         */
        @Override
        public int hashCode() {
            int result = charOffsetBegin;
            result = 31 * result + charOffsetEnd;
            result = 31 * result + (docSentId != null ? docSentId.hashCode() : 0);
            return result;
        }

        /**
         * Prints the word and pos, then "1" and/or "2" for each set marker; a token with both
         * markers set ends in " 12".
         */
        @Override
        public String toString() {
            return "MongoToken{" +
                    "word='" + word + '\'' +
                    " pos=" + pos +
                    " " + (arg1 ? "1" : "") + (arg2 ? "2" : "") +
                    '}';
        }
    }
