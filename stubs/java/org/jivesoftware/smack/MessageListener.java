/*
 * Stand-in for the patched Smack 3.x MessageListener the app implements: instead of smack 3.2.1's
 * processMessage(Chat, Message) it is told whether the UI should refresh, hears the sending and
 * sent steps of its chat's outgoing messages, and gets rich text messages (see Chat, ChatManager).
 */
package org.jivesoftware.smack;

import com.renlelia.qixin.pktextension.SessionTextExt;

import org.jivesoftware.smack.packet.Message;

public interface MessageListener {

    void processMessage(Chat chat, Message message, boolean isRefreshUI);

    void processSendingMessage(Chat chat, Message message);

    void processSentMessage(Chat chat, Message message);

    void processRichMessage(Chat chat, Message message, SessionTextExt ext, boolean isRefreshUI);
}
