/*
 * Stand-in for the patched Smack 3.x StreamError: smack 3.2.1's (Apache License 2.0, Jive
 * Software) code, plus the reason (application-specific condition) and text that the patched
 * PacketReader reads from the stream:error element.
 */
package org.jivesoftware.smack.packet;

public class StreamError {

    private String code;
    private String reason;
    private String text;

    public StreamError(String code) {
        this(code, null, null);
    }

    public StreamError(String code, String reason, String text) {
        this.code = code;
        this.reason = reason;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }

    public String toString() {
        StringBuilder txt = new StringBuilder();
        txt.append("stream:error (").append(code).append(")");
        if (reason != null) {
            txt.append(" ").append(reason);
        }
        return txt.toString();
    }
}
