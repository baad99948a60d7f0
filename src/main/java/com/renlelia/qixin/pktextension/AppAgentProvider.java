/*
 * Parses the result of an all-apps query. Each app element under getAllAppInfos becomes an
 * AppAgent stored on a GetAllAppsRequest, and that request is returned as the IQ. parseIQ scans
 * until </jeExtension>, processGetAllApps collects the apps, and processParseApp fills one app's
 * fields. Those fields include the notice flag, label and new-state values that the event parser
 * reads separately.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.AppAgent;
import com.renlelia.qixin.utils.ClientType;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppAgentProvider implements IQProvider {
	private final static String TAG = AppAgentProvider.class.getSimpleName();
	
	// 将type定义为 int，因为结果可能是要java不同的数据结构，便于统一处理
	private int mType = -1;
		
	private static final int RS_IS_GET_ALL_APPS = 0;

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// Stays null unless a getAllAppInfos element is found, so the method returns null when the
		// payload has none.
		IQ resultIQ = null;
		
		GetAllAppsRequest mGetAllAppstRequest = null;
		
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				// The loop does not break here, so if several getAllAppInfos elements occur, the
				// request built for the last one is returned.
				if (parser.getName().equals("getAllAppInfos")) {
					mType = RS_IS_GET_ALL_APPS;
					
					mGetAllAppstRequest = new GetAllAppsRequest();
					processGetAllApps(parser, mGetAllAppstRequest);
				} 
			} else if (eventType == XmlPullParser.END_TAG) {
				// Stops at </jeExtension>, the end of the IQ's child element.
				if (parser.getName().equals("jeExtension")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
		
		// For example, a result whose <getAllAppInfos> holds two <app> elements sets mType to 0
		// and returns a request holding two AppAgent objects.
		switch (mType) {
		case RS_IS_GET_ALL_APPS:
			resultIQ = mGetAllAppstRequest;
			break;
		default:
			resultIQ = null;
		}
		
		return resultIQ;
	}
	
	// 解析AppAgent的辅助函数
	private void processParseApp(XmlPullParser parser, AppAgent appAgent) throws IOException, XmlPullParserException {
		// 前提: parser指向 <app>，当前要处理其子孙节点
		int eventType = parser.next();
		
		// Reads fields until </app>. nextText leaves the parser on each field's end tag, so those
		// end tags fall through to the ignore branch.
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("order")) {
					// An order value that is not an integer throws NumberFormatException out of
					// parseIQ.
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
							// Each child element name under availableClientType is mapped through
							// ClientType.getTypeFromStr and added as a client type.
							appAgent.addClientType(ClientType.getTypeFromStr(parser.getName()));
						} else if (eventType == XmlPullParser.END_TAG) {
							if (parser.getName().equals("availableClientType")) {
								break;
							}
						}
						eventType = parser.next();
					} while (eventType != XmlPullParser.END_DOCUMENT);
				} else if (parser.getName().equals("isNotify")) {
					String isNotify = parser.nextText();
					// An empty isNotify counts as false, and parseBoolean also gives false for any
					// text other than "true" in any letter case.
					if (TextUtils.isEmpty(isNotify)) {
						isNotify = "false";
					}
					appAgent.setIsNotify(Boolean.parseBoolean(isNotify));
				} else if (parser.getName().equals("label")) {
					String labelText =  parser.nextText();
					// An empty label becomes "0" and is stored as text through setMsgCount,
					// without numeric parsing.
					if (TextUtils.isEmpty(labelText)) {
						labelText = "0";
					}
					appAgent.setMsgCount(labelText);
				} else if (parser.getName().equals("isNew")) {
					String isNewText = parser.nextText();
					if (TextUtils.isEmpty(isNewText)) {
						// An empty isNew counts as false before parsing.
						isNewText = "false";
					}
					appAgent.setIsNew(Boolean.parseBoolean(isNewText));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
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
	 * Collects every <app> under <getAllAppInfos> in document order. The jid attribute is taken
	 * from the start tag before processParseApp moves the parser.
	 */
	private void processGetAllApps(XmlPullParser parser, GetAllAppsRequest request) throws IOException, XmlPullParserException {
		/*****
		<getAllAppInfos>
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
			<app 
				jid="...">
			</app>
		</getAllAppInfos>
		***/
		// 前提: parser指向 <getAllAppInfos>，当前要处理其子孙节点
		int eventType = parser.next();
		
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("app")) {					
					String appJid = parser.getAttributeValue("", "jid");
					AppAgent appAgent = new AppAgent(appJid);
					processParseApp(parser, appAgent);
					request.addApp(appAgent);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getAllAppInfos")) {
					break;
				} else {
					// ignore
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}
}
