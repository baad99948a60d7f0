/*
 * Stand-in for the patched Smack 3.x Chat: smack 3.2.1 Chat (Apache License 2.0, Jive Software)
 * whose listeners hear each outgoing message before and after it is handed to the connection, and
 * get incoming messages with the message's refresh-UI flag and rich text messages.
 */
package org.jivesoftware.smack;

import com.renlelia.qixin.pktextension.SessionTextExt;

import org.jivesoftware.smack.packet.Message;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Chat {
    private ChatManager chatManager;
    private String threadID;
    private String participant;
    private final Set<MessageListener> listeners = new CopyOnWriteArraySet<MessageListener>();

    Chat(ChatManager chatManager, String participant, String threadID) {
        this.chatManager = chatManager;
        this.participant = participant;
        this.threadID = threadID;
    }

    public String getThreadID() {
        return threadID;
    }

    public String getParticipant() {
        return participant;
    }

    public void sendMessage(String text) throws XMPPException {
        Message message = new Message(participant, Message.Type.chat);
        message.setThread(threadID);
        message.setBody(text);
        send(message);
    }

    public void sendMessage(Message message) throws XMPPException {
        message.setTo(participant);
        message.setType(Message.Type.chat);
        message.setThread(threadID);
        send(message);
    }

    private void send(Message message) {
        for (MessageListener listener : listeners) {
            listener.processSendingMessage(this, message);
        }
        chatManager.sendMessage(this, message);
        for (MessageListener listener : listeners) {
            listener.processSentMessage(this, message);
        }
    }

    public void addMessageListener(MessageListener listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    public Collection<MessageListener> getListeners() {
        return Collections.unmodifiableCollection(listeners);
    }

    public PacketCollector createCollector() {
        return chatManager.createPacketCollector(this);
    }

    void deliver(Message message) {
        message.setThread(threadID);
        for (MessageListener listener : listeners) {
            listener.processMessage(this, message, message.isRefreshUI());
        }
    }

    void deliverRich(Message message, SessionTextExt ext) {
        for (MessageListener listener : listeners) {
            listener.processRichMessage(this, message, ext, message.isRefreshUI());
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Chat
                && threadID.equals(((Chat) obj).getThreadID())
                && participant.equals(((Chat) obj).getParticipant());
    }
}
