/*
 * Holds one search result as the search strategies build it: a type code from UpshotType, the
 * string to display, the owning jid, and an optional score, name, time, message id, sign and
 * avatar URL set through setters. The optional strings default to "" except name and timeStamp,
 * which stay null until set.
 */
package com.renlelia.qixin.search;

public class SearchUpshot {

    /**
     * Plain int codes rather than an enum; SessionSearch switches a conference session to
     * DIE_SESSION when no chatRooms row matches its participant.
     */
    public static class UpshotType {
        
        public static final int ORGNIZATION = 1;

        public static final int PERSONAL = 2;
        
        public static final int SESSION = 3;
        
        public static final int CHATROOM = 4;
        
        public static final int DIE_SESSION = 5;
        
        public static final int HISTORY_MESSAGE = 6;
        
        public static final int PUBLIC_ACCOUNT = 7;
    }
    
    private int upshotType;
    /**
     * Text shown for the hit: a phone number for contacts, the name or best pinyin piece for
     * public accounts, the last message for sessions.
     */
    private String upshotString;
    /**
     * SearchMatcher score, lower meaning closer; -1 when no score was set, as for public-account
     * name matches.
     */
    private float matchValue = -1;
    private String jid;
    private String timeStamp;
    private String name;
    private String messageId = "";
    /**
     * For contact hits found through keypad digits, the pinyin slice that the digits matched.
     */
    private String sign = "";
    private String avatarUrl = "";
    
    
    public SearchUpshot(int upshotType, String upshotString, String jid) {
        super();
        this.upshotType = upshotType;
        this.upshotString = upshotString;
        this.jid = jid;
    }
    
    /**
     * Variant that also records a message id; the other constructors leave it "".
     */
    public SearchUpshot(int upshotType, String upshotString, String jid, String messagId) {
        super();
        this.upshotType = upshotType;
        this.upshotString = upshotString;
        this.jid = jid;
        this.messageId = messagId;
    }
    
    
    /**
     * Sets the score and name at once, as the phone-number contact search does.
     */
    public SearchUpshot(int upshotType, String upshotString, float matchValue, String name, String jid) {
        super();
        this.upshotType = upshotType;
        this.upshotString = upshotString;
        this.matchValue = matchValue;
        this.name = name;
        this.jid = jid;
    }



    public int getUpshotType() {
        return upshotType;
    }
    public void setUpshotType(int upshotType) {
        this.upshotType = upshotType;
    }
    public String getUpshotString() {
        return upshotString;
    }
    public void setUpshotString(String upshotString) {
        this.upshotString = upshotString;
    }
    public float getMatchValue() {
        return matchValue;
    }
    public void setMatchValue(float matchValue) {
        this.matchValue = matchValue;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getJid() {
        return jid;
    }
    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    
}
