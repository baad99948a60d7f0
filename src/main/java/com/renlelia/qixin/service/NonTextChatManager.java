/*
 * Routes incoming XMPP chat messages that carry the non-text extension to one NonTextChat per
 * peer, and lets callers fetch or tear down those per-peer chats through the AIDL stub. The
 * constructor first prepares the receive folders for images and voice. It then registers a packet
 * listener whose filter passes only chat-type Message packets with the x extension in the
 * non-textmessage namespace, and each accepted packet goes to handleIncommingMessage with
 * immediately set to true. Both message handlers work out which peer a message belongs to: copies
 * sent from this same account are marked as local sync messages and keyed by the recipient. The
 * message is then handed to the chat returned by getChat, whose map keyed by bare JID is the state
 * every path shares.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.pktextension.NonTextMessageExt;
import com.renlelia.qixin.pktextension.SessionImageExt;
import com.renlelia.qixin.pktextension.SessionNewsExt;
import com.renlelia.qixin.pktextension.SessionVoiceExt;
import com.renlelia.qixin.servercachetransfer.CacheTransferManager;
import com.renlelia.qixin.service.aidl.INonTextChat;
import com.renlelia.qixin.service.aidl.INonTextChatManager;
import com.renlelia.qixin.utils.Constant;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * @brief 管理与我聊天的非文字内容
 * 		  主要包括对文件、图片、语音等非文字内容消息的管理
 */
public class NonTextChatManager extends INonTextChatManager.Stub
{
	private static final String TAG = NonTextChatManager.class.getSimpleName();

	/*
	 * #annotation:中间内容缓存Map
	 * #annotation2:mChatMap的Key表示的是TO方的用户名
	 */
	private final Map<String, INonTextChat> mChatMap = new ConcurrentHashMap<String, INonTextChat>();
	/**
	 * Must be the CoreService instance, because handleIncommingMessage casts it to CoreService to
	 * lock on its session manager; it is also passed to every NonTextChat.
	 */
	private final Context mService;
	private XMPPConnection mConnection;

	/*
	 * #annotation:(短信数据与服务器的服务缓存的管理器)
	 */
	private CacheTransferManager mHttpTransferManager ;

	/**
	 * @brief 初创非文字内容管理器
	 * @param service Context
	 * @param connection XMPP连接
	 */
	public NonTextChatManager(final Context service, XMPPConnection connection)
	{		
		this.mService = service;	
	
		mHttpTransferManager = CacheTransferManager.getInstance();
		
		/*
		 * 初创语音文件和图片文件的文件目录地址
		*/
		File pictureDirectory = new File(Environment.getExternalStorageDirectory(), "/gzb/image_recv");
		if(!pictureDirectory.exists()){
			pictureDirectory.mkdirs();
		}
		File voiceDirectory = new File(Environment.getExternalStorageDirectory(), "/gzb/voice_recv");
		if(!voiceDirectory.exists()){
			voiceDirectory.mkdirs();
		}		

		// Must be assigned before the listener registration below, which calls addPacketListener
		// through this field.
		this.mConnection = connection;

		/*
		 * #annotation:(非文本消息的过滤器)
		 */
		PacketFilter filterNonTextMsg = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {

				if(packet instanceof Message) {
					Message message = (Message)packet;
					Message.Type messageType = message.getType();
					if(messageType == Message.Type.chat) {
						// Only the presence of the extension is tested; a message of any other
						// type, or a packet that is not a Message, is rejected.
						NonTextMessageExt packetExtension = (NonTextMessageExt) message.getExtension("x",
								"non-textmessage-temp:x:non-textmessage");
						if(packetExtension != null) {
							return true;
						}
					}
				}
				return false;
			}
		};

		mConnection.addPacketListener(new PacketListener()
		{
			@Override
			public void processPacket(Packet packet)
			{
				handleIncommingMessage(packet, true);
			}
		},filterNonTextMsg);					
	}
	
	/**
	 * @brief 接收到会话消息
	 * @param message  消息
     * @param packetExtension 会话消息
	 */
	void handleSessionMessageRecv(Message message, PacketExtension packetExtension, boolean immediately){

		if(packetExtension instanceof SessionImageExt){
			String jid = message.getFrom();
			String name = StringUtils.parseBareAddress(jid);
			String resource = StringUtils.parseResource(message.getFrom());//该条消息来自哪个端
			// Skips the echo of a message sent from this exact device, where both bare JID and
			// resource match the connection's user. A copy from another device of the same
			// account, e.g. from alice@host/pc while logged in as alice@host/android, is marked
			// local with SYN_MESSAGE and filed under the recipient's chat.
			if (!(name.equals(StringUtils.parseBareAddress(mConnection.getUser())) && resource.equals(StringUtils.parseResource(mConnection.getUser())))){
				if (name.equals(StringUtils.parseBareAddress(mConnection.getUser()))){
					message.setIsLocal(true);
					message.setDirection(Constant.SYN_MESSAGE);
					jid = message.getTo();
				}
				NonTextChat nonTextChat = (NonTextChat) getChat(jid);
				SessionImageExt imageExt = (SessionImageExt)packetExtension;
				nonTextChat.deliverSessionImage(message, imageExt, immediately);	
			}
		}else if(packetExtension instanceof SessionVoiceExt){
			String jid = message.getFrom();
			String name = StringUtils.parseBareAddress(jid);
			String resource = StringUtils.parseResource(message.getFrom());//该条消息来自哪个端
			if (!(name.equals(StringUtils.parseBareAddress(mConnection.getUser())) && resource.equals(StringUtils.parseResource(mConnection.getUser())))){
				if (name.equals(StringUtils.parseBareAddress(mConnection.getUser()))){
					message.setIsLocal(true);
					message.setDirection(Constant.SYN_MESSAGE);
					jid = message.getTo();
				}
				NonTextChat nonTextChat = (NonTextChat) getChat(jid);
				SessionVoiceExt voiceExt = (SessionVoiceExt)packetExtension;
				nonTextChat.deliverSessionVoice(message, voiceExt, immediately);	
			}
		}else if(packetExtension instanceof SessionNewsExt){
			String jid = message.getFrom();
			String name = StringUtils.parseBareAddress(jid);
			String resource = StringUtils.parseResource(message.getFrom());//该条消息来自哪个端
			if (!(name.equals(StringUtils.parseBareAddress(mConnection.getUser())) && resource.equals(StringUtils.parseResource(mConnection.getUser())))){
				if (name.equals(StringUtils.parseBareAddress(mConnection.getUser()))){
					message.setIsLocal(true);
					message.setDirection(Constant.SYN_MESSAGE);
					jid = message.getTo();
				}
				if(jid.contains("@jecorp") ) {
					jid = StringUtils.parseName(jid);
				}
				NonTextChat nonTextChat = (NonTextChat) getChat(jid);
				SessionNewsExt newsExt = (SessionNewsExt)packetExtension;
				nonTextChat.deliverSessionNews(message, newsExt, immediately);	
			}
		}
	}
	
	/**
	 * @brief 接收到对端来信
	 * @param packet 对端数据包
	 *        immediately 是否立即向Activity交互
	 */
	void handleIncommingMessage(Packet packet, boolean immediately)
	{
		Message message = (Message) packet;
		if (message != null)
		{
			String jid = message.getFrom();
			// Messages without a sender are dropped.
			if (!TextUtils.isEmpty(jid))
			{
				String resource = StringUtils.parseResource(message.getFrom());//该条消息来自哪个端
				String userName = StringUtils.parseBareAddress(message.getFrom());
				
				if(message.getFrom().contains("jeconference")){
					if(resource.equals(StringUtils.parseName(mConnection.getUser())))//群组中自己发出的消息不再处理
						return;
				}
				
				// Together with the next test, any message from this account's own bare JID,
				// whichever device sent it, becomes a local sync message filed under the recipient
				// rather than the sender.
				if (userName.equals(StringUtils.parseBareAddress(mConnection.getUser()))&&resource.equals(StringUtils.parseResource(mConnection.getUser()))){//本手机Android端发送消息
					message.setIsLocal(true);
					message.setDirection(Constant.SYN_MESSAGE);
					jid =  message.getTo();
				}
				if (userName.equals(StringUtils.parseBareAddress(mConnection.getUser()))&& !resource.equals(StringUtils.parseResource(mConnection.getUser()))){//本账号其他端发送消息过来
					message.setIsLocal(true);
					message.setDirection(Constant.SYN_MESSAGE);
					jid =  message.getTo();
				}
				
				NonTextChat nonTextChat = (NonTextChat) getChat(jid);
				if(nonTextChat != null) {
					// Under the session manager's lock, as texts: the later of the live and the
					// archive's copy finds the first one stored.
					synchronized (((CoreService) mService).mSessionManager) {
						nonTextChat.deliver(message, immediately);
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.renlelia.qixin.service.INonTextChatManager#getChat(java.lang.String)
	 */
	@Override
	public INonTextChat getChat(String jid)
	{
		INonTextChat Chat = null;
		// Chats are keyed by bare JID, so all resources of one peer share a chat. The NonTextChat
		// keeps the full jid passed on the first call, and later calls with another resource get
		// that same instance.
		String name = StringUtils.parseBareAddress(jid);

		if (mChatMap.containsKey(name)) {
			Chat = mChatMap.get(name);
		} 
		else {    
            // 创建一个新的NonTextChat
			Chat = new NonTextChat(mService, mConnection, mHttpTransferManager, jid);
			mChatMap.put(name, Chat);
		}
		return Chat;
	}

	/* (non-Javadoc)
	 * @see com.renlelia.qixin.service.INonTextChatManager#destroyChat(java.lang.String)
	 */
	@Override
	public void destroyChat(String peer)
	{
		String name = StringUtils.parseBareAddress(peer);

		// Listeners are killed before the entry is removed; an unknown peer is a no-op.
		if (mChatMap.containsKey(name))
		{
			INonTextChat destroyChat = mChatMap.get(name);
			((NonTextChat) destroyChat).killAllListeners();
			mChatMap.remove(name);
		}

	}
}
