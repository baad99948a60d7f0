/*
 * Parses server-pushed application events from a jeEvent element into one of five event objects:
 * created apps, updated apps, deleted apps, notice updates and new-state updates. parseExtension
 * finds the first child of jeEvent and hands the parser to the matching process method. That
 * method consumes events up to the child's closing tag and fills the event, which parseExtension
 * then returns. Create and update share processParseApp to read each app's fields, while delete
 * keeps only the jid attribute.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.AppAgent;
import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.utils.ClientType;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/******
 * 负责解析服务器端推送的应用事件
 ***/
public class AppAgentEventProvider implements PacketExtensionProvider {
	private final static String TAG = AppAgentEventProvider.class.getSimpleName();
	
	// 将type定义为 int，因为结果可能是要java不同的数据结构，便于统一处理
	private int mType = -1;

	// xml节点的类型
	private static final int EVENT_CREATE_APP = 1;
	private static final int EVENT_UPDATE_APP = 2;
	private static final int EVENT_DELETE_APP = 3;
	private static final int EVENT_UPDATE_NOTEICE = 4;
	private static final int EVENT_UPDATE_NEWSTATE = 5;
	
	
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// pe is set directly only for createApp. The other event kinds go into typed locals and
		// are copied into pe by the switch below.
		PacketExtension pe = null;
		
		/****
		<jeEvent>
			<createApp>
				...
			</createApp>
			
			... (updateApp/deleteApp/updateNotice/updateNewState)
		</jeEvent>
		***/
		UpdateAppEvent updateAppEvent = null;
		DeleteAppEvent deleteAppEvent = null;
		UpdateNoticeEvent updateNoticeEvent = null;
		UpdateNewStateEvent updateNewStateEvent = null;
		// Starts from the parser's current event, so the jeEvent start tag itself may be the first
		// thing seen and is skipped.
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				// 只处理 <jeEvent> 下的第一个子节点
				if (parser.getName().equals("jeEvent")) {
					// ignore
				} else if (parser.getName().equals("createApp")) {
					mType = EVENT_CREATE_APP;
				    pe = new CreateAppEvent();
					processCreateApp(parser, (CreateAppEvent)pe);
					// The helper has already consumed everything up to </createApp>, so the loop
					// ends here instead of advancing past it.
					break;
				} else if (parser.getName().equals("updateApp")) {
					mType = EVENT_UPDATE_APP;
					updateAppEvent = new UpdateAppEvent();
					processUpdateApp(parser, updateAppEvent);
					break;
				} else if (parser.getName().equals("deleteApp")) {
					mType = EVENT_DELETE_APP;
					deleteAppEvent = new DeleteAppEvent();
					processDeleteApp(parser, deleteAppEvent);
					break;
				} else if (parser.getName().equals("updateNotice")) {
					mType = EVENT_UPDATE_NOTEICE;
					updateNoticeEvent = new UpdateNoticeEvent();
					processUpdateNotice(parser, updateNoticeEvent);
					break;
				} else if (parser.getName().equals("updateNewState")) {
					mType = EVENT_UPDATE_NEWSTATE;
					updateNewStateEvent = new UpdateNewStateEvent();
					processUpdateNewState(parser, updateNewStateEvent);
					break;
				} else {
					// For an unknown first child the method logs and stops. Every event local
					// stays null, so the method returns null.
					JeLog.e(TAG, "[WARNNING] got an UNKNOW Message [" + parser.getName() + "]!!!");
					break;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// A jeEvent with no child element ends the loop here, which also yields null.
				if (parser.getName().equals("jeEvent")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		
		// Maps the recorded kind to the object that was built. For example, an <updateApp> child
		// sets mType to 2 and the method returns updateAppEvent.
		switch (mType) {
		case EVENT_CREATE_APP:
			// pe 已在解析时设置
			break;
		case EVENT_UPDATE_APP:
			pe = updateAppEvent;
			break;
		case EVENT_DELETE_APP:
			pe = deleteAppEvent;
			break;
		case EVENT_UPDATE_NOTEICE:
			pe = updateNoticeEvent;
			break;
		case EVENT_UPDATE_NEWSTATE:
			pe = updateNewStateEvent;
			break;
		default:
			pe = null;	
		}
		
		return pe;
	}
	
	// 解析AppAgent的辅助函数
	private void processParseApp(XmlPullParser parser, AppAgent appAgent) throws IOException, XmlPullParserException {
		// 前提: parser指向 <app>，当前要处理其子孙节点
		int eventType = parser.next();
		
		// Walks the app's descendants until </app> and skips tags that are not listed. Each field
		// reads its text with nextText, which leaves the parser on that field's end tag.
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("order")) {
					// The order text must be a plain integer; otherwise parseInt throws
					// NumberFormatException, which propagates out of parseExtension.
					appAgent.setSort(Integer.parseInt(parser.nextText()));
				} else if (parser.getName().equals("tenementId")) {
					appAgent.setTid(parser.nextText());
				} else if (parser.getName().equals("name")) {
					appAgent.setName(parser.nextText());				
				} else if (parser.getName().equals("desc")) {
					appAgent.setDesc(parser.nextText());
				} else if (parser.getName().equals("icon")) {
					appAgent.setIcon(parser.nextText());
				} else if (parser.getName().equals("url")) {
					appAgent.setUrl(parser.nextText());
				} else if (parser.getName().equals("modificationDate")) {
					appAgent.setModifyDate(parser.nextText());
				} else if (parser.getName().equals("availableClientType")){
					// 子节点名即为客户端类型
					eventType = parser.next();
					do {
						if (eventType == XmlPullParser.START_TAG) {
							// Each child element name, such as TYPE_AVAILABLE_PHONE, is converted
							// by ClientType.getTypeFromStr and added, so two children add two
							// types.
							appAgent.addClientType(ClientType.getTypeFromStr(parser.getName()));
						} else if (eventType == XmlPullParser.END_TAG) {
							// Stops at </availableClientType>, so the outer loop resumes with the
							// next sibling field.
							if (parser.getName().equals("availableClientType")) {
								break;
							}
						}
						eventType = parser.next();
					} while (eventType != XmlPullParser.END_DOCUMENT);
				} 
			} else if (eventType == XmlPullParser.END_TAG) {
				// Breaking on </app> returns control to the caller with the parser on that end
				// tag.
				if (parser.getName().equals("app")) {
					break;
				} else {
					// ignore
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		
		// 未指定客户端类型时默认为 1
		if (appAgent.getClientType() == 0) {
			appAgent.addClientType(1);
		}
		
	}

	/**
	 * Collects every <app> inside <createApp>, so one event may carry several apps.
	 */
	private void processCreateApp(XmlPullParser parser, CreateAppEvent event) throws IOException, XmlPullParserException {
		/*****
		<createApp>
			<app 
				jid="...">
				<order>
					1
				</order>
				<tenementId>
					...
				</tenementId>
				<name>
					...
				</name>
				<desc>
					...
				</desc>
				<icon>
					...
				</icon>
				<url>
					...
				</url>
				<availableClientType>
					<TYPE_AVAILABLE_PHONE />
					<TYPE_AVAILABLE_PAD/>
				</availableClientType>					
			</app> 
		</createApp>
		***/
		// 前提: parser指向 <createApp>，当前要处理其子孙节点
		int eventType = parser.next();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("app")) {					
					// The jid attribute is read before processParseApp advances the parser,
					// because attributes can only be read while the parser is on the start tag.
					String appJid = parser.getAttributeValue("", "jid");
					AppAgent appAgent = new AppAgent(appJid);
					processParseApp(parser, appAgent);
					// Only created apps are marked new; processUpdateApp does not call setIsNew.
					appAgent.setIsNew(true);
					event.addAppAgent(appAgent);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("createApp")) {
					break;
				} else {
					// ignore
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Walks <updateApp> the same way processCreateApp walks <createApp>. It collects every app
	 * with its full fields but does not mark any as new.
	 */
	private void processUpdateApp(XmlPullParser parser, UpdateAppEvent event) throws IOException, XmlPullParserException {
		/****
		<updateApp>
			<app 
				jid="...">
				<order>
					1
				</order>
				<tenementId>
					...
				</tenementId>
				<name>
					...
				</name>
				<desc>
					...
				</desc>
				<icon>
					...
				</icon>
				<url>
					...
				</url>
				<availableClientType>
					<TYPE_AVAILABLE_PHONE />
					<TYPE_AVAILABLE_PAD/>
				</availableClientType>					
			</app> 
		</updateApp>
		***/
		// 前提: parser指向 <updateApp>，当前要处理其子孙节点
		int eventType = parser.next();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("app")) {					
					String appJid = parser.getAttributeValue("", "jid");
					AppAgent appAgent = new AppAgent(appJid);
					processParseApp(parser, appAgent);
					event.addAppAgent(appAgent);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("updateApp")) {
					break;
				} else {
					// ignore
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Records only each app's jid. Any child elements of <app> are passed over by the outer loop,
	 * because it reacts only to <app> start tags.
	 */
	private void processDeleteApp(XmlPullParser parser, DeleteAppEvent event) throws IOException, XmlPullParserException {
		/****
		<deleteApp>
			<app 
				jid="..." />
		</deleteApp>
		***/
		// 前提: parser指向 <deleteApp>，当前要处理其子孙节点
		int eventType = parser.next();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("app")) {					
					String appJid = parser.getAttributeValue("", "jid");
					AppAgent appAgent = new AppAgent(appJid);
					event.addAppAgent(appAgent);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("deleteApp")) {
					break;
				} else {
					// ignore
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * Pairs each <app> jid with the values from its following <notice> element. isNotify falls
	 * back to false and label to "0" when their text is empty.
	 */
	private void processUpdateNotice(XmlPullParser parser, UpdateNoticeEvent event) throws IOException, XmlPullParserException {
		/****
		<updateNotice>
			<app jid="...">
			    <notice>
			    	<isNotify>true</isNotify>
			    	<label>55</label>
			    </notice>
			</app>
		</updateNotice>
		***/
		// 前提: parser指向 <updateNotice>，当前要处理其子孙节点
		UpdateNoticeEvent.AppNotice notice = null;
		int eventType = parser.next();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("app")) {					
					String jid = parser.getAttributeValue("", "jid");
					// newNotice creates the holder for this jid, and it is kept in notice for the
					// <notice> element that follows.
					notice = event.newNotice(jid);
				} else if (parser.getName().equals("notice")) {
					eventType = parser.next();
					do {
						if (eventType == XmlPullParser.START_TAG) {
							if (parser.getName().equals("isNotify")) {
								String isNotify = parser.nextText();
								if (TextUtils.isEmpty(isNotify)) {
									isNotify = "false";
								}
								// parseBoolean yields true only for "true" in any letter case, so
								// any other text becomes false.
								notice.setIsNotify(Boolean.parseBoolean(isNotify));
							} else if (parser.getName().equals("label")) {
								String labelText = parser.nextText();
								if (TextUtils.isEmpty(labelText)) {
									labelText = "0";
								}
								// The label is stored as text and not parsed, so a non-numeric
								// value passes through unchanged.
								notice.setLabel(labelText);
							}
						} else if (eventType == XmlPullParser.END_TAG) {
							if (parser.getName().equals("notice")) {
								break;
							}
						}
						
						eventType = parser.next();
					} while (eventType != XmlPullParser.END_DOCUMENT);
					
					// The notice is added only after its <notice> closes. For example, <app
					// jid="x"><notice><label>55</label></notice></app> adds a notice for x with
					// label "55" and no setIsNotify call.
					event.addNotices(notice);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("updateNotice")) {
					break;
				} else {
					// ignore
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
	
	/**
	 * For each <app>, reads its <isNew> flag up to </app> and adds one new-state entry per app; an
	 * empty isNew counts as false.
	 */
	private void processUpdateNewState(XmlPullParser parser, UpdateNewStateEvent event) throws IOException, XmlPullParserException {
		/****
		<updateNewState>
			<app jid="...">
			    <isNew>
			    	true
			    </isNew>
			</app>
		</updateNewState>
		***/
		// 前提: parser指向 <updateNewState>，当前要处理其子孙节点
		int eventType = parser.next();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("app")) {					
					String jid = parser.getAttributeValue("", "jid");
					UpdateNewStateEvent.AppNewState appNewState = event.newAppNewState(jid);
					eventType = parser.next();
					do {
						if (eventType == XmlPullParser.START_TAG) {
							if (parser.getName().equals("isNew")) {
								String isNewText = parser.nextText();
								if (TextUtils.isEmpty(isNewText)) {
									isNewText = "false";
								}
								appNewState.setIsNew(Boolean.parseBoolean(isNewText));
							} 
						} else if (eventType == XmlPullParser.END_TAG) {
							// Ending the inner loop on </app> means the outer loop next sees the
							// following <app> or </updateNewState>.
							if (parser.getName().equals("app")) {
								break;
							}
						}
						
						eventType = parser.next();
					} while (eventType != XmlPullParser.END_DOCUMENT);
					
					event.addNewState(appNewState);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("updateNewState")) {
					break;
				} else {
					// ignore
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

}
