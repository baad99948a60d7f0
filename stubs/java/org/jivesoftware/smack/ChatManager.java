/*
 * Stand-in for the patched Smack 3.x ChatManager: smack 3.2.1 ChatManager (Apache License 2.0,
 * Jive Software) plus handleIncommingMessage, through which the app hands a message (for rich text
 * with its parsed SessionTextExt) to the chat of its sender, creating that chat when needed.
 */
package org.jivesoftware.smack;

import com.renlelia.qixin.pktextension.SessionTextExt;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.ThreadFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.collections.ReferenceMap;

public class ChatManager {

    private static synchronized String nextID() {
        return prefix + Long.toString(id++);
    }

    private static String prefix = StringUtils.randomString(5);
    private static long id = 0;

    private Map<String, Chat> threadChats = Collections.synchronizedMap(new ReferenceMap<String, Chat>(ReferenceMap.HARD,
            ReferenceMap.WEAK));
    private Map<String, Chat> jidChats = Collections.synchronizedMap(new ReferenceMap<String, Chat>(ReferenceMap.HARD,
            ReferenceMap.WEAK));
    private Map<String, Chat> baseJidChats = Collections.synchronizedMap(new ReferenceMap<String, Chat>(ReferenceMap.HARD,
            ReferenceMap.WEAK));
    private Set<ChatManagerListener> chatManagerListeners = new CopyOnWriteArraySet<ChatManagerListener>();
    private Map<PacketInterceptor, PacketFilter> interceptors = new WeakHashMap<PacketInterceptor, PacketFilter>();
    private Connection connection;

    ChatManager(Connection connection) {
        this.connection = connection;
        PacketFilter filter = new PacketFilter() {
            public boolean accept(Packet packet) {
                if (!(packet instanceof Message)) {
                    return false;
                }
                Message.Type messageType = ((Message) packet).getType();
                return messageType != Message.Type.groupchat && messageType != Message.Type.headline;
            }
        };
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                handleIncommingMessage((Message) packet, null, true);
            }
        }, filter);
    }

    /**
     * Delivers the message to the chat of its thread or sender (a new chat if there is none):
     * as rich text when ext is given, else as a plain message. A message without a stamp is
     * stamped with the time it is handled.
     */
    public void handleIncommingMessage(Message message, SessionTextExt ext, boolean isRefreshUI) {
        Chat chat = message.getThread() == null ? null : getThreadChat(message.getThread());
        if (chat == null) {
            chat = getUserChat(message.getFrom());
        }
        if (chat == null) {
            chat = createChat(message);
        }
        if (message.getStamp() == null) {
            message.setStamp(new Date());
        }
        message.setRefreshUI(isRefreshUI);
        if (ext != null) {
            chat.deliverRich(message, ext);
        } else {
            chat.deliver(message);
        }
    }

    public Chat createChat(String userJID, MessageListener listener) {
        String threadID;
        do {
            threadID = nextID();
        } while (threadChats.get(threadID) != null);
        return createChat(userJID, threadID, listener);
    }

    public Chat createChat(String userJID, String thread, MessageListener listener) {
        if (thread == null) {
            thread = nextID();
        }
        Chat chat = threadChats.get(thread);
        if (chat != null) {
            throw new IllegalArgumentException("ThreadID is already used");
        }
        chat = createChat(userJID, thread, true);
        chat.addMessageListener(listener);
        return chat;
    }

    private Chat createChat(String userJID, String threadID, boolean createdLocally) {
        Chat chat = new Chat(this, userJID, threadID);
        threadChats.put(threadID, chat);
        jidChats.put(userJID, chat);
        baseJidChats.put(StringUtils.parseBareAddress(userJID), chat);
        for (ChatManagerListener listener : chatManagerListeners) {
            listener.chatCreated(chat, createdLocally);
        }
        return chat;
    }

    private Chat createChat(Message message) {
        String threadID = message.getThread();
        if (threadID == null) {
            threadID = nextID();
        }
        return createChat(message.getFrom(), threadID, false);
    }

    private Chat getUserChat(String userJID) {
        Chat match = jidChats.get(userJID);
        if (match == null) {
            match = baseJidChats.get(StringUtils.parseBareAddress(userJID));
        }
        return match;
    }

    public Chat getThreadChat(String thread) {
        return threadChats.get(thread);
    }

    public void addChatListener(ChatManagerListener listener) {
        chatManagerListeners.add(listener);
    }

    public void removeChatListener(ChatManagerListener listener) {
        chatManagerListeners.remove(listener);
    }

    public Collection<ChatManagerListener> getChatListeners() {
        return Collections.unmodifiableCollection(chatManagerListeners);
    }

    void sendMessage(Chat chat, Message message) {
        for (Map.Entry<PacketInterceptor, PacketFilter> interceptor : interceptors.entrySet()) {
            PacketFilter filter = interceptor.getValue();
            if (filter != null && filter.accept(message)) {
                interceptor.getKey().interceptPacket(message);
            }
        }
        if (message.getFrom() == null) {
            message.setFrom(connection.getUser());
        }
        connection.sendPacket(message);
    }

    PacketCollector createPacketCollector(Chat chat) {
        return connection.createPacketCollector(new AndFilter(new ThreadFilter(chat.getThreadID()),
                new FromContainsFilter(chat.getParticipant())));
    }

    public void addOutgoingMessageInterceptor(PacketInterceptor packetInterceptor) {
        addOutgoingMessageInterceptor(packetInterceptor, null);
    }

    public void addOutgoingMessageInterceptor(PacketInterceptor packetInterceptor, PacketFilter filter) {
        if (packetInterceptor != null) {
            interceptors.put(packetInterceptor, filter);
        }
    }
}
