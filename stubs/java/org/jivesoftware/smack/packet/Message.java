/*
 * Stand-in for the patched Smack 3.x Message the app was written against: smack 3.2.1 Message
 * (Apache License 2.0, Jive Software) with the fork's extra fields. Local bookkeeping fields
 * (direction, local, processed, refreshUI, ...) are plain fields. Values the server sets are read
 * from Smack packet properties (names below), the stamp from the message or a delay element.
 */
package org.jivesoftware.smack.packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import java.util.*;
public class Message extends Packet {
    private Type type = Type.normal;
    private String thread = null;
    private String language;
    private final Set<Subject> subjects = new HashSet<Subject>();
    private final Set<Body> bodies = new HashSet<Body>();
    // fork: local state kept with the message while the app handles it
    private int direction = 0;
    private boolean local = false;
    private Boolean processed;
    private Date stamp;
    private boolean refreshUI = true;
    private Boolean request;
    private Boolean showInRecent;
    private String messageId;
    private boolean remindMe;
    private boolean deleted;
    private String archiveType;
    public Message() {
    }
    public Message(String to) {
        setTo(to);
    }
    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }
    public Type getType() {
        return type;
    }
    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        this.type = type;
    }
    public String getSubject() {
        return getSubject(null);
    }
    public String getSubject(String language) {
        Subject subject = getMessageSubject(language);
        return subject == null ? null : subject.subject;
    }
    private Subject getMessageSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                return subject;
            }
        }
        return null;
    }
    public Collection<Subject> getSubjects() {
        return Collections.unmodifiableCollection(subjects);
    }
    public void setSubject(String subject) {
        if (subject == null) {
            removeSubject(""); // use empty string because #removeSubject(null) is ambiguous 
            return;
        }
        addSubject(null, subject);
    }
    public Subject addSubject(String language, String subject) {
        language = determineLanguage(language);
        Subject messageSubject = new Subject(language, subject);
        subjects.add(messageSubject);
        return messageSubject;
    }
    public boolean removeSubject(String language) {
        language = determineLanguage(language);
        for (Subject subject : subjects) {
            if (language.equals(subject.language)) {
                return subjects.remove(subject);
            }
        }
        return false;
    }
    public boolean removeSubject(Subject subject) {
        return subjects.remove(subject);
    }
    public Collection<String> getSubjectLanguages() {
        Subject defaultSubject = getMessageSubject(null);
        List<String> languages = new ArrayList<String>();
        for (Subject subject : subjects) {
            if (!subject.equals(defaultSubject)) {
                languages.add(subject.language);
            }
        }
        return Collections.unmodifiableCollection(languages);
    }
    public String getBody() {
        return getBody(null);
    }
    public String getBody(String language) {
        Body body = getMessageBody(language);
        return body == null ? null : body.message;
    }
    private Body getMessageBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return body;
            }
        }
        return null;
    }
    public Collection<Body> getBodies() {
        return Collections.unmodifiableCollection(bodies);
    }
    public void setBody(String body) {
        if (body == null) {
            removeBody(""); // use empty string because #removeBody(null) is ambiguous
            return;
        }
        addBody(null, body);
    }
    public Body addBody(String language, String body) {
        language = determineLanguage(language);
        Body messageBody = new Body(language, body);
        bodies.add(messageBody);
        return messageBody;
    }
    public boolean removeBody(String language) {
        language = determineLanguage(language);
        for (Body body : bodies) {
            if (language.equals(body.language)) {
                return bodies.remove(body);
            }
        }
        return false;
    }
    public boolean removeBody(Body body) {
        return bodies.remove(body);
    }
    public Collection<String> getBodyLanguages() {
        Body defaultBody = getMessageBody(null);
        List<String> languages = new ArrayList<String>();
        for (Body body : bodies) {
            if (!body.equals(defaultBody)) {
                languages.add(body.language);
            }
        }
        return Collections.unmodifiableCollection(languages);
    }
    public String getThread() {
        return thread;
    }
    public void setThread(String thread) {
        this.thread = thread;
    }
    public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    private String determineLanguage(String language) {
        language = "".equals(language) ? null : language;
        if (language == null && this.language != null) {
            return this.language;
        }
        else if (language == null) {
            return getDefaultLanguage();
        }
        else {
            return language;
        }
    }
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<message");
        if (getXmlns() != null) {
            buf.append(" xmlns=\"").append(getXmlns()).append("\"");
        }
        if (language != null) {
            buf.append(" xml:lang=\"").append(getLanguage()).append("\"");
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(getPacketID()).append("\"");
        }
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        if (type != Type.normal) {
            buf.append(" type=\"").append(type).append("\"");
        }
        buf.append(">");
        Subject defaultSubject = getMessageSubject(null);
        if (defaultSubject != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(defaultSubject.subject)).append("</subject>");
        }
        for (Subject subject : getSubjects()) {
            if(subject.equals(defaultSubject))
                continue;
            buf.append("<subject xml:lang=\"").append(subject.language).append("\">");
            buf.append(StringUtils.escapeForXML(subject.subject));
            buf.append("</subject>");
        }
        Body defaultBody = getMessageBody(null);
        if (defaultBody != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(defaultBody.message)).append("</body>");
        }
        for (Body body : getBodies()) {
            if(body.equals(defaultBody))
                continue;
            buf.append("<body xml:lang=\"").append(body.getLanguage()).append("\">");
            buf.append(StringUtils.escapeForXML(body.getMessage()));
            buf.append("</body>");
        }
        if (thread != null) {
            buf.append("<thread>").append(thread).append("</thread>");
        }
        if (type == Type.error) {
            XMPPError error = getError();
            if (error != null) {
                buf.append(error.toXML());
            }
        }
        buf.append(getExtensionsXML());
        buf.append("</message>");
        return buf.toString();
    }
    public int getDirection() {
        return direction;
    }
    public void setDirection(int direction) {
        this.direction = direction;
    }
    public boolean isLocal() {
        return local;
    }
    public void setIsLocal(boolean local) {
        this.local = local;
    }
    public boolean isProcessed() {
        return processed != null ? processed : flag("processed");
    }
    public void setProcessed(boolean processed) {
        this.processed = processed;
    }
    /**
     * The stamp set on this message, else the one of a delay element (XEP-0203 or XEP-0091),
     * else null.
     */
    public Date getStamp() {
        if (stamp != null) {
            return stamp;
        }
        PacketExtension delay = getExtension("delay", "urn:xmpp:delay");
        if (!(delay instanceof DelayInformation)) {
            delay = getExtension("x", "jabber:x:delay");
        }
        return delay instanceof DelayInformation ? ((DelayInformation) delay).getStamp() : null;
    }
    public void setStamp(Date stamp) {
        this.stamp = stamp;
    }
    public boolean isRefreshUI() {
        return refreshUI;
    }
    public void setRefreshUI(boolean refreshUI) {
        this.refreshUI = refreshUI;
    }
    public boolean isRequest() {
        return request != null ? request : flag("request");
    }
    public void setRequest(boolean request) {
        this.request = request;
    }
    public boolean isShowInRecent() {
        return showInRecent != null ? showInRecent : flag("showInRecent");
    }
    public void setShowInRecent(boolean showInRecent) {
        this.showInRecent = showInRecent;
    }
    public String getMessageId() {
        return messageId != null ? messageId : text("messageId");
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    public void setRemindMe(boolean remindMe) {
        this.remindMe = remindMe;
    }
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
    public void setArchiveType(String archiveType) {
        this.archiveType = archiveType;
    }
    public boolean isSmiley() {
        return flag("smiley");
    }
    public boolean isNeedResponse() {
        return flag("needResponse");
    }
    public boolean isNotifyMsg() {
        return flag("notifyMsg");
    }
    /** 2 marks a broadcast; 0 when the server sent none. */
    public int getTextMsgType() {
        String v = text("textMsgType");
        try {
            return v == null ? 0 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    /** Milliseconds since the epoch in property noticeTime; the stamp when there is none. */
    public Date getNoticeTime() {
        String v = text("noticeTime");
        try {
            return v == null ? getStamp() : new Date(Long.parseLong(v.trim()));
        } catch (NumberFormatException e) {
            return getStamp();
        }
    }
    public String getContent() {
        return text("content");
    }
    public String getFromOri() {
        return text("fromOri");
    }
    private String text(String property) {
        Object v = getProperty(property);
        return v == null ? null : v.toString();
    }
    private boolean flag(String property) {
        return Boolean.parseBoolean(text(property));
    }
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Message message = (Message) o;
        if(!super.equals(message)) { return false; }
        if (bodies.size() != message.bodies.size() || !bodies.containsAll(message.bodies)) {
            return false;
        }
        if (language != null ? !language.equals(message.language) : message.language != null) {
            return false;
        }
        if (subjects.size() != message.subjects.size() || !subjects.containsAll(message.subjects)) {
            return false;
        }
        if (thread != null ? !thread.equals(message.thread) : message.thread != null) {
            return false;
        }
        return type == message.type;
    }
    public int hashCode() {
        int result;
        result = (type != null ? type.hashCode() : 0);
        result = 31 * result + subjects.hashCode();
        result = 31 * result + (thread != null ? thread.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + bodies.hashCode();
        return result;
    }
    public static class Subject {
        private String subject;
        private String language;
        private Subject(String language, String subject) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (subject == null) {
                throw new NullPointerException("Subject cannot be null.");
            }
            this.language = language;
            this.subject = subject;
        }
        public String getLanguage() {
            return language;
        }
        public String getSubject() {
            return subject;
        }
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.language.hashCode();
            result = prime * result + this.subject.hashCode();
            return result;
        }
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Subject other = (Subject) obj;
            return this.language.equals(other.language) && this.subject.equals(other.subject);
        }
    }
    public static class Body {
        private String message;
        private String language;
        private Body(String language, String message) {
            if (language == null) {
                throw new NullPointerException("Language cannot be null.");
            }
            if (message == null) {
                throw new NullPointerException("Message cannot be null.");
            }
            this.language = language;
            this.message = message;
        }
        public String getLanguage() {
            return language;
        }
        public String getMessage() {
            return message;
        }
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + this.language.hashCode();
            result = prime * result + this.message.hashCode();
            return result;
        }
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Body other = (Body) obj;
            return this.language.equals(other.language) && this.message.equals(other.message);
        }
    }
    public enum Type {
        normal,
        chat,
        groupchat,
        headline,
        error;
        public static Type fromString(String name) {
            try {
                return Type.valueOf(name);
            }
            catch (Exception e) {
                return normal;
            }
        }
    }
}