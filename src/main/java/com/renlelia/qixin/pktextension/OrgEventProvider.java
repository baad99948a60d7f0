/*
 * Turns an organisation event extension into one typed event object. The parser walks the children
 * of the root element. The first recognised child name (updateOrg, userStatusChanged,
 * userRoleChanged, inviteUser, removeUser or createTenement) sets mType and fills a fresh event
 * object, reading its nested elements until the matching end tag. After the walk, a switch on
 * mType returns the object for the last recognised child, or null if none was seen. mType is a
 * field, so it is reset to 0 at the start of every call.
 */
package com.renlelia.qixin.pktextension;

import android.util.Log;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 *组织架构通知解析类(包括组织架构更新、个人状态更新消息等)
 *
 */
public class OrgEventProvider  implements PacketExtensionProvider{
	
	/**
	 * Reset at the start of each parse and set when a known child element is met.
	 */
	private int mType;
	
	private final String TAG = OrgEventProvider.class.getSimpleName();
	
	/**
	 * Values 1 to 6 are the only cases of the switch in parseExtension; 0 means no known child was
	 * found and leads to a null result.
	 */
	private final int EVENT_ORG_UPDATE = 1;
	
	private final int EVENT_STATUS_CHANGED = 2;
	// 代表其他人邀请当前用户加入团体
	private final int EVENT_INVITE_USER = 3;

	// 团体管理员踢出某个成员
	private final int EVENT_REMOVE_USER = 4;

	// 管理员变化
	private final int EVENT_ROLE_CHANGED = 5;
	
	// 创建了一个新的团体
	private final int EVENT_CREATE_TENEMENT = 6;

	public OrgEventProvider() {
		super();
	}

	/**
	 * 转义函数，将xml报文转化为相应的packetExtension
	 */
	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		
		OrgUpdateEvent orgUpdateEvent = null;
		
		UserStatusChanged userStatusChanged = null;
		
		UserRoleChanged userRoleChanged = null;
		
		InviteUserEvent inviteUserEvent = null;
		
		RemoveUserEvent removeUserEvent = null;
		
		CreateTenementEvent createTenementEvent = null;
		
		// Captured before the first next(), while the parser sits on the root start tag. The outer
		// loop ends when it reaches an event with this name again.
		String rootName = parser.getName();
		
		int eventType;
		Log.d(TAG, "get OrgEventProvider event");
		// Cleared so that an extension with no recognised child returns null rather than the type
		// left over from an earlier parse.
		mType = 0;
        // next() runs before the check, so the root start tag itself is never matched as a child.
        do{
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
				//组织架构更新
				if (parser.getName().equals("updateOrg")) {
					mType = EVENT_ORG_UPDATE;
					OrgUpdateEvent orgUpdateE = orgUpdateEvent = new OrgUpdateEvent();
					// Attributes are looked up with an empty namespace. If an attribute is absent,
					// the event's default stays in place, for example a delayTime of 0.
					String delayTime = parser.getAttributeValue("", "delaytime");
					String version = parser.getAttributeValue("", "version");
					if (delayTime != null && !delayTime.isEmpty()) {
						// For delaytime='15' this stores 15. A non-numeric value makes
						// Integer.parseInt throw NumberFormatException, which propagates out of
						// parseExtension.
						orgUpdateE.setDelayTime(Integer.parseInt(delayTime));
					}
					if (version != null && version != "") {
						orgUpdateE.setVersion(version);
					}
				//人员状态更新	
				} else if (parser.getName().equals("userStatusChanged")) {
					mType = EVENT_STATUS_CHANGED;
					// The local and the outer variable point to the same new object. The outer one
					// is what the switch returns.
					UserStatusChanged statusChanged = userStatusChanged = new UserStatusChanged();
					int innerEvent = -1;
					// Reads children until the userStatusChanged end tag or the end of the
					// document. nextText() consumes each child's text and leaves the parser on its
					// end tag, so the outer loop resumes after this element.
					while(true){
						innerEvent = parser.next(); 
						 if(innerEvent == XmlPullParser.START_TAG ){
							if(parser.getName().equals("oldStatus")){
								// Only oldStatus and newStatus are recorded. Any other child
								// element is skipped without error.
								statusChanged.setOldStatus(parser.nextText());
							} else if(parser.getName().equals("newStatus")){
								statusChanged.setNewStatus(parser.nextText());
							}
						}else if(innerEvent == XmlPullParser.END_TAG ){
							if(parser.getName().equals("userStatusChanged")){
								break;
							}
						}else if(innerEvent == XmlPullParser.END_DOCUMENT ){
							break;
						}
					}	
				//人员角色更改
				} else if (parser.getName().equals("userRoleChanged")) {
					mType = EVENT_ROLE_CHANGED;
					UserRoleChanged userRoleC = userRoleChanged = new UserRoleChanged();
					int innerEvent = -1;

					while (true) {
						innerEvent = parser.next();
						if (innerEvent == XmlPullParser.START_TAG) {
							if (parser.getName().equals("oldRole")) {
								// Same pattern as the status block: oldRole and newRole text is
								// stored, and the loop stops at the userRoleChanged end tag.
								userRoleC.setOldRole(parser.nextText());
							} else if (parser.getName().equals("newRole")) {
								userRoleC.setNewRole(parser.nextText());
							}
						} else if (innerEvent == XmlPullParser.END_TAG) {
							if (parser.getName().equals("userRoleChanged")) {
								break;
							}
						} else if (innerEvent == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
				} else if (parser.getName().equals("inviteUser")) {
					mType = EVENT_INVITE_USER;
					InviteUserEvent inviteUser = inviteUserEvent = new InviteUserEvent();
					int innerEvent = -1;

					while (true) {
						innerEvent = parser.next();
						if (innerEvent == XmlPullParser.START_TAG) {
							if (parser.getName().equals("tenementId")) {
								// inviteUser and removeUser read the same three children
								// (tenementId, tenementName, adminName) into their own event
								// types.
								inviteUser.setTenementId(parser.nextText());
							} else if (parser.getName().equals("tenementName")) {
								inviteUser.setTenementName(parser.nextText());
							} else if (parser.getName().equals("adminName")) {
								inviteUser.setAdminName(parser.nextText());
							}
						} else if (innerEvent == XmlPullParser.END_TAG) {
							if (parser.getName().equals("inviteUser")) {
								break;
							}
						} else if (innerEvent == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
				} else if (parser.getName().equals("removeUser")) {
					mType = EVENT_REMOVE_USER;
					RemoveUserEvent removeUser = removeUserEvent = new RemoveUserEvent();
					int innerEvent = -1;

					while (true) {
						innerEvent = parser.next();
						if (innerEvent == XmlPullParser.START_TAG) {
							if (parser.getName().equals("tenementId")) {
								removeUser.setTenementId(parser.nextText());
							} else if (parser.getName().equals("tenementName")) {
								removeUser.setTenementName(parser.nextText());
							} else if (parser.getName().equals("adminName")) {
								removeUser.setAdminName(parser.nextText());
							}
						} else if (innerEvent == XmlPullParser.END_TAG) {
							if (parser.getName().equals("removeUser")) {
								break;
							}
						} else if (innerEvent == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
				} else if (parser.getName().equals("createTenement")) {
					mType = EVENT_CREATE_TENEMENT;
					CreateTenementEvent createTenement = createTenementEvent = new CreateTenementEvent();
					int innerEvent = -1;

					while (true) {
						innerEvent = parser.next();
						if (innerEvent == XmlPullParser.START_TAG) {
							// For createTenement, the id child becomes the tenement id.
							if (parser.getName().equals("id")) {
								createTenement.setTenementId(parser.nextText());
							} else if (parser.getName().equals("operator")) {
								// The from attribute must be read before nextText(), because
								// nextText moves the parser off the start tag, after which
								// attributes are no longer available.
								createTenement.setFrom(parser.getAttributeValue(null, "from"));
								createTenement.setOperator(parser.nextText());
							}
						} else if(innerEvent == XmlPullParser.END_TAG){
							if(parser.getName().equals("createTenement")){
								break;
							}
						} else if(innerEvent == XmlPullParser.END_DOCUMENT){
							break;
						}
					}
				}
			}
        }while(!rootName.equals(parser.getName()));
        
		PacketExtension packetExtension = null;
		
		// If several known children appear, mType reflects the last one, and only that object is
		// returned.
		switch (mType) {
		case EVENT_ORG_UPDATE:
			packetExtension = orgUpdateEvent;
			break;
		case EVENT_STATUS_CHANGED: {
			// userStatusChanged is non-null here because it is assigned in the same branch that
			// sets mType to EVENT_STATUS_CHANGED.
			Log.d(
					TAG,
					"oldStatus: [" + userStatusChanged.getOldStatus() + "] , newStatus: ["
							+ userStatusChanged.getNewStatus() + "]");
			packetExtension = userStatusChanged;
			break;
		}
		case EVENT_INVITE_USER: {
			Log.d(TAG, "get Message [InviteUserEvent]");
			packetExtension = inviteUserEvent;
			break;
		}
		case EVENT_ROLE_CHANGED: {
			// Safe to dereference for the same reason: the role object and EVENT_ROLE_CHANGED are
			// set together.
			Log.d(TAG, "oldRole: [" + userRoleChanged.getOldRole() + "] , newRole: ["
					+ userRoleChanged.getNewRole() + "]");
			packetExtension = userRoleChanged;
			break;
		}
		case EVENT_REMOVE_USER:{
			Log.d(TAG, "get Message [RemoveUserEvent]");
			packetExtension = removeUserEvent;
			break;
		}
		case EVENT_CREATE_TENEMENT: {
			Log.d(TAG, "get Message [CreateTenement]");
			packetExtension = createTenementEvent;
			break;
		}
		default:
			packetExtension = null;
			break;
		}
		
		return packetExtension;
	}

}
