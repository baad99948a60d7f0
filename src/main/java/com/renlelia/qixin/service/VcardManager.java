/*
 * Fetches contact cards (vcards) from the organization service over an XMPP connection, stores
 * them through the local provider helpers, and exposes this to clients as an IVcardManager binder
 * stub. Most queries build an IQ, wait for the reply with Utils.syncSendIQ, and on a non-error
 * reply write each card along with its tenement positions, extended attributes and meta maps,
 * replacing the rows held for that jid. A packet listener registered in the constructor handles
 * pushed change messages by reloading the card through loadVcard. Avatar fetches and subscriptions
 * run on ShareExecutorService. mAvatarRequests and mSubScribeList record jids with a fetch in
 * flight and jids already subscribed, and two RemoteCallbackLists broadcast avatar and vcard
 * changes to registered clients.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.ShareExecutorService;
import com.renlelia.qixin.pktextension.AvatarUploadExtension;
import com.renlelia.qixin.pktextension.BindAuthPhone;
import com.renlelia.qixin.pktextension.GetChangedVCardsRequest;
import com.renlelia.qixin.pktextension.GetHeadImgExtension;
import com.renlelia.qixin.pktextension.GetVcardsRequest;
import com.renlelia.qixin.pktextension.SubscribeVCard;
import com.renlelia.qixin.pktextension.UpdateVcardRequest;
import com.renlelia.qixin.pktextension.VcardModifyExt;
import com.renlelia.qixin.pktextension.VcardQuery;
import com.renlelia.qixin.providers.AvatarHelper;
import com.renlelia.qixin.providers.ContactHelper;
import com.renlelia.qixin.providers.ExtAttrHelper;
import com.renlelia.qixin.providers.FriendHelper;
import com.renlelia.qixin.providers.MetaHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.SessionHelper;
import com.renlelia.qixin.providers.VcardHelper;
import com.renlelia.qixin.servercachetransfer.AbsUpload;
import com.renlelia.qixin.servercachetransfer.CacheFile;
import com.renlelia.qixin.servercachetransfer.CacheTransferManager;
import com.renlelia.qixin.servercachetransfer.HttpDownloadImage;
import com.renlelia.qixin.servercachetransfer.HttpTransportFactory;
import com.renlelia.qixin.service.aidl.IAvatarListener;
import com.renlelia.qixin.service.aidl.IVcardManager;
import com.renlelia.qixin.service.aidl.IVcardUpdateListener;
import com.renlelia.qixin.utils.ChineseHelper;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.FileHashUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.PrefUtils;
import com.renlelia.qixin.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Calls arrive on binder threads or on executor threads, and most of them block until the server
 * replies or the send helper gives up.
 */
public class VcardManager extends IVcardManager.Stub {

	private static final String TAG = VcardManager.class.getSimpleName();
	private Context mService;
	private XMPPConnection mConnection;
	/**
	 * The 'Z' in the pattern is a literal, so the output is only correct because the constructor
	 * sets the time zone to UTC before any date is formatted.
	 */
	private SimpleDateFormat utcDateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ENGLISH);
	/**
	 * Return codes of getVcards: VCARD_UPDATED when the reply held at least one card,
	 * VCARD_NOCHANGE otherwise.
	 */
	public static final int VCARD_UPDATED = 1;
	public static final int VCARD_NOCHANGE = 0;
	// 正常监听器列表
	private final RemoteCallbackList<IVcardUpdateListener> mVcardUpdateListeners = new RemoteCallbackList<IVcardUpdateListener>();
	/**
	 * Jids subscribed since the last clearVcardSubscribe. subScribeVCard checks this list before
	 * sending and adds a jid only after a non-error reply.
	 */
	private List<String> mSubScribeList = new ArrayList<String>();
	private final RemoteCallbackList<IAvatarListener> mAvatarListeners = new RemoteCallbackList<IAvatarListener>();
	/**
	 * Jids with a background avatar fetch in flight. Set.add returns false for a jid that is
	 * already present, which is how asynRequestAvatar ignores duplicate requests.
	 */
	private final Set<String> mAvatarRequests = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * The listener is attached to conn here, so pushed change events are handled from construction
	 * on. Later code casts service to CoreService.
	 */
	public VcardManager(Context service, XMPPConnection conn) {
		super();
		this.mService = service;
		this.mConnection = conn;
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Accepts only Message packets of type normal that carry the jeEvent extension in the
		// customizeEvent namespace. A message with that extension but of any other type is
		// rejected.
		PacketFilter vcardChangeFilter = new PacketFilter() {

			@Override
			public boolean accept(Packet packet) {
				if (packet instanceof Message) {
					Message message = (Message) packet;
					Message.Type type = message.getType();
					if (packet.getExtension("jeEvent",
							"http://ejiahe.com/eim/client/windows/customizeEvent") != null) {
						return type == Message.Type.normal;
					}
				}
				return false;
			}
		};
		mConnection.addPacketListener(new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				if (packet instanceof Message) {
					Message message = (Message) packet;
					// 检查是否有自定义扩展包回来通知vcard变更的
					if (message.getExtension("jeEvent",
							"http://ejiahe.com/eim/client/windows/customizeEvent") != null) {
						// The resource is stripped so the jid matches the keys in the local vcard
						// table, e.g. "user@host/phone" becomes "user@host".
						String jid = StringUtils.parseBareAddress(packet
								.getFrom());
						// 为了避免推出的vcard变更xmpp请求没必要查询改非本组织vcard，增加此过滤
						if (!VcardHelper.getHelperInstance(mService).isVcardExit(jid)) {
							JeLog.d(TAG, "vcard changed, jid:" + jid
									+ " not exist in org vcards, return");
							return;
						}
						try {
							// loadVcard returns null on any exception, and then nothing below is
							// updated.
							Vcard vcard = loadVcard(jid);
							if (vcard == null) {
								return;
							}
							// After storing the card, contact display names and session
							// participants are refreshed from it so open lists show the new name.
							VcardHelper.getHelperInstance(mService).addVcard(vcard);
							((CoreService)mService).mContactManager.updateContactName(vcard);
							((CoreService)mService).mSessionManager.updateSessionParticipant(vcard);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, vcardChangeFilter);
	}

	/**
	 * 同步方法，向服务器查询vcard并更新本地数据库，阻塞执行
	 */
	@Override
	public int getVcards(JeMap jidMap, boolean needAvatar)
			throws RemoteException {
		// 向服务器查询vcard
		int updated = VCARD_NOCHANGE;
		// Each key of jidMap is a jid, and its value is the version string passed with addJid.
		GetVcardsRequest getVcardsRequest = new GetVcardsRequest();
		Iterator<String> iterator = jidMap.keySet().iterator();
		while (iterator.hasNext()) {
			String jid = iterator.next();
			getVcardsRequest.addJid(jid, jidMap.get(jid));
		}
		// needAvatar is forwarded unchanged as the request's WithDN flag.
		getVcardsRequest.setWithDN(needAvatar);
		getVcardsRequest.setType(IQ.Type.GET);
		// The request goes to the organization component of the server. For a service name "host"
		// the target is "jeorganization.host".
		getVcardsRequest.setTo("jeorganization."
				+ mConnection.getServiceName());
		// A null reply means no answer arrived. A non-error reply is cast to GetVcardsRequest, so
		// the registered IQ provider must parse it into that type.
		IQ reply = Utils.syncSendIQ(mConnection, getVcardsRequest, IQ.Type.GET, 5000);
		if (reply != null && reply.getType() != IQ.Type.ERROR) {
			// 组织成员的vcard
			List<Vcard> list = ((GetVcardsRequest) reply)
					.getVcardList();
			if (!list.isEmpty()) {
				updated = VCARD_UPDATED;
				for (Vcard vcard : list) {
					VcardHelper.getHelperInstance(mService).addVcard(vcard);
					
					// A Contact built from the card's name and pinyin keeps the friend and contact
					// tables in step with the card.
					Contact contact = new Contact(vcard.getJid());
					contact.setName(vcard.getNickName());
					contact.setPinYin(vcard.getPinyin());
					contact.setShortPinYin(vcard.getShortPinyin());
					FriendHelper.getHelperInstance(mService).updateFriend(contact);
					ContactHelper.getHelperInstance(mService).updateContact(contact);
					
					// All positions of the jid are deleted before the returned tenements are
					// re-added, so a tenement the server no longer lists does not linger. Extended
					// attributes are replaced per tenement in the same way.
					PositionHelper.getHelperInstance(mService).delPositionsByJid(
							vcard.getJid());
					List<TenementInfo> postions = vcard.getTenementList();
					for (TenementInfo tenementInfo : postions) {
						PositionHelper.getHelperInstance(mService).addPosition(
								tenementInfo, vcard.getJid());
						
						ExtAttrHelper.getHelperInstance(mService).delExtAttrsFromTenement(
								tenementInfo.getTid(), vcard.getJid());
						ExtAttrHelper.getHelperInstance(mService).bulkInsert(tenementInfo.getTid(),
								vcard.getJid(), tenementInfo.getExtAttrs());
						
						MetaHelper.getHelperInstance(mService).bulkInsert(tenementInfo.getTid(),
								vcard.getJid(), tenementInfo.getMetaMap());
					}
					
					// Card-level meta is stored under an empty tenement id, which keeps it apart
					// from per-tenement meta keyed by tid.
					MetaHelper.getHelperInstance(mService).bulkInsert("", vcard.getJid(),
							vcard.getMetaMap());
				}
				
				// Sessions are notified once for the whole batch rather than once per card.
				SessionHelper.getHelperInstance(mService).notifyChanged();
			}
		}
		return updated;
	}

	@Override
	public void getChangedVCards(String scopetype, String tid, String versiontype) {
		// The start time of the change query comes from DateUtils, based on the last received
		// message stamp kept in preferences. Only the first returned date is used.
		List<Date> rtnDate = DateUtils
				.getChangedVCardsDates(mService, PrefUtils
						.getLastRevMsgStampFromPreferece(mService));
		GetChangedVCardsRequest getChangedVCardsRequest = new GetChangedVCardsRequest();
		getChangedVCardsRequest.setType(IQ.Type.GET);
		getChangedVCardsRequest.setTo("jeorganization."
				+ mConnection.getServiceName());
		//设置所传的versiontype表示主版本或部门版本
		getChangedVCardsRequest.setVersionType(versiontype);
		//设置所传的scopetype表示组织或部门
		getChangedVCardsRequest.setScope(scopetype);
		// A tenement id is sent only when the scope is exactly "tenement". For other scopes tid is
		// ignored.
		if(!TextUtils.isEmpty(scopetype) && scopetype.equals("tenement")) {
			getChangedVCardsRequest.setTenementId(tid);
		}
		// Formatted in UTC with milliseconds, e.g. midnight UTC becomes "...T00:00:00.000Z".
		getChangedVCardsRequest
				.setStartTime(utcDateFormat.format(rtnDate.get(0)));
		getChangedVCardsRequest.setIncludeVCard(true);
		getChangedVCardsRequest.setWithDn(true);
		// Up to 9999 changed cards are requested in one reply.
		getChangedVCardsRequest.setMaxNumber(9999);
		IQ reply = Utils.syncSendIQ(mConnection, getChangedVCardsRequest, IQ.Type.GET, 5000);
		if (reply != null && reply.getType() != IQ.Type.ERROR) {
			// 组织成员的vcard
			List<Vcard> list = ((GetChangedVCardsRequest) reply)
					.getVcardList();
			if (!list.isEmpty()) {
				// Each card is written the same way as in getVcards, except that meta maps are not
				// stored and nothing is returned to the caller.
				for (Vcard vcard : list) {
					VcardHelper.getHelperInstance(mService).addVcard(vcard);
					
					Contact contact = new Contact(vcard.getJid());
					contact.setName(vcard.getNickName());
					contact.setPinYin(vcard.getPinyin());
					contact.setShortPinYin(vcard.getShortPinyin());
					FriendHelper.getHelperInstance(mService).updateFriend(contact);
					ContactHelper.getHelperInstance(mService).updateContact(contact);
					
					PositionHelper.getHelperInstance(mService)
							.delPositionsByJid(vcard.getJid());
					List<TenementInfo> postions = vcard.getTenementList();
					for (TenementInfo tenementInfo : postions) {
						PositionHelper.getHelperInstance(mService)
								.addPosition(tenementInfo, vcard.getJid());
						
						ExtAttrHelper.getHelperInstance(mService)
								.delExtAttrsFromTenement(tenementInfo.getTid(), vcard.getJid());
						ExtAttrHelper.getHelperInstance(mService)
								.bulkInsert(tenementInfo.getTid(), vcard.getJid(), tenementInfo.getExtAttrs());
					}
				}
				SessionHelper.getHelperInstance(mService).notifyChanged();
			}
		}
	}

	@Override
	public void getFriendVcardsByJid(List<String> jidList, boolean needAvatar)
			throws RemoteException {
		// 向服务器查询vcard
		GetVcardsRequest getVcardsRequest = new GetVcardsRequest();
		// Every jid is requested with version "0", unlike getVcards, which sends the caller's
		// version per jid.
		for (String jid : jidList) {
			getVcardsRequest.addJid(jid, "0");
		}
		getVcardsRequest.setWithDN(needAvatar);
		getVcardsRequest.setType(IQ.Type.GET);
		getVcardsRequest.setTo("jeorganization."
				+ mConnection.getServiceName());
		IQ reply = Utils.syncSendIQ(mConnection, getVcardsRequest, IQ.Type.GET, 5000);
		if (reply != null && reply.getType() != IQ.Type.ERROR) {
			List<Vcard> list = ((GetVcardsRequest) reply)
					.getVcardList();
			for (Vcard vcard : list) {
				VcardHelper.getHelperInstance(mService).addVcard(vcard);
				
				// The card goes into the friend table directly through addFriend, not through a
				// Contact update.
				FriendHelper.getHelperInstance(mService).addFriend(vcard);
				
				vcard.addAllPhoneList(VcardHelper.getHelperInstance(mService)
						.getPhoneNumsByJid(vcard.getJid()));
				
				// Positions and extended attributes are replaced per jid, and meta is stored per
				// tenement and at card level under an empty tid, as in getVcards.
				PositionHelper.getHelperInstance(mService).delPositionsByJid(
						vcard.getJid());
				List<TenementInfo> postions = vcard.getTenementList();
				for (TenementInfo tenementInfo : postions) {
					PositionHelper.getHelperInstance(mService).addPosition(
							tenementInfo, vcard.getJid());
					
					ExtAttrHelper.getHelperInstance(mService).delExtAttrsFromTenement(
							tenementInfo.getTid(), vcard.getJid());
					ExtAttrHelper.getHelperInstance(mService).bulkInsert(tenementInfo.getTid(),
							vcard.getJid(), tenementInfo.getExtAttrs());
					
					MetaHelper.getHelperInstance(mService).bulkInsert(tenementInfo.getTid(),
							vcard.getJid(), tenementInfo.getMetaMap());
				}
				
				MetaHelper.getHelperInstance(mService).bulkInsert("", vcard.getJid(),
						vcard.getMetaMap());
			}
		}
	}

	/**
	 * @param jidMap
	 * @param isFilter true:过滤掉本地已缓存的vcard false:不过滤
	 * @param type jid or key
	 */
	@Override
	public Vcard getTempVcard(JeMap jidMap, boolean isFilter, String type)
			throws RemoteException {
		// When type is "jid", keys are sent as jids; for any other type they are sent as keys
		// through addKey.
		GetVcardsRequest getVcardsRequest = new GetVcardsRequest();
		Iterator<String> iterator = jidMap.keySet().iterator();
		while (iterator.hasNext()) {
			String jid = iterator.next();
			if(type.equals("jid")) {
				// 优先从缓存中查
				if(isFilter && VcardHelper.getHelperInstance(mService).isVcardExit(jid)) {
					continue;
				} else {
					getVcardsRequest.addJid(jid, jidMap.get(jid));
				}
			} else {
				getVcardsRequest.addKey(jid, jidMap.get(jid));
			}
		}
		// 本地缓存已经有这些人的名片了(只在type=jid时有效)
		if(type.equals("jid") && getVcardsRequest.getJidMap().isEmpty()) {
			return null;
		}
		getVcardsRequest.setWithDN(true);
		getVcardsRequest.setType(IQ.Type.GET);
		getVcardsRequest.setTo("jeorganization."
				+ mConnection.getServiceName());
		IQ reply = Utils.syncSendIQ(mConnection, getVcardsRequest, IQ.Type.GET, 5000);
		Vcard vcard = null;
		if (reply != null && reply.getType() != IQ.Type.ERROR) {
			List<Vcard> list = ((GetVcardsRequest) reply)
					.getVcardList();
			if (list != null && !list.isEmpty()) {
				for (Vcard vcard2 : list) {
					// Every returned card is stored, but only the last one in the reply is
					// returned. The result is null when the reply is missing, an error or empty.
					vcard = vcard2;
					VcardHelper.getHelperInstance(mService).addVcard(vcard);
					PositionHelper.getHelperInstance(mService)
							.delPositionsByJid(vcard.getJid());
					List<TenementInfo> postions = vcard.getTenementList();
					for (TenementInfo tenementInfo : postions) {
						PositionHelper.getHelperInstance(mService).addPosition(
								tenementInfo, vcard.getJid());
						
						ExtAttrHelper.getHelperInstance(mService).delExtAttrsFromTenement(
								tenementInfo.getTid(), vcard.getJid());
						ExtAttrHelper.getHelperInstance(mService).bulkInsert(tenementInfo.getTid(),
								vcard.getJid(), tenementInfo.getExtAttrs());
						
						MetaHelper.getHelperInstance(mService).bulkInsert(tenementInfo.getTid(),
								vcard.getJid(), tenementInfo.getMetaMap());
					}
					
					MetaHelper.getHelperInstance(mService).bulkInsert("", vcard.getJid(),
							vcard.getMetaMap());
				}
			}
		}
		return vcard;
	}

	@Override
	public Vcard getVcardFromDB(String jid) throws RemoteException {
		// 从数据库查询vcard
		Vcard vcard = VcardHelper.getHelperInstance(mService).getVcardById(
				jid);
		// The stored card is rebuilt from the other tables. Each list and map is cleared first so
		// the result reflects only what the database holds.
		if (vcard != null) {
			vcard.clearTenementList();
			List<TenementInfo> tenements = PositionHelper.getHelperInstance(mService)
					.getPositionByJid(jid);
			vcard.setTenementList(tenements);
			
			for (TenementInfo tenementInfo : vcard.getTenementList()) {
				List<ExtAttr> extendAttrs = ExtAttrHelper.getHelperInstance(mService).getExtAttrs(
						tenementInfo.getTid(), jid);
				tenementInfo.setExtAttrs(extendAttrs);
				
				tenementInfo.clearMetaMap();
				Map<String, Meta> tenementMetaMap = MetaHelper.getHelperInstance(mService).getMetaMap(
						tenementInfo.getTid(), jid);
				tenementInfo.setMetaMap(tenementMetaMap);
				
				// Meta kept in the extended-attribute table is merged into the tenement's meta map
				// after the meta table's entries.
				Map<String, Meta> meta2AsExtAttrsMap = ExtAttrHelper.getHelperInstance(mService).getMetaMap(
						tenementInfo.getTid(), jid);
				tenementInfo.addAllMetaMap(meta2AsExtAttrsMap);
			}
			
			vcard.clearPhoneList();
			// 获取手机号(名片)
			List<PhoneNum> vcardPhoneNums = VcardHelper
					.getHelperInstance(mService).getPhoneNumsByJid(jid);
			// The phone list holds the card's own numbers first, followed by the numbers attached
			// to positions.
			vcard.addAllPhoneList(vcardPhoneNums);
			// 获取手机号(职位) 
			List<PhoneNum> positionPhoneNums = PositionHelper.getHelperInstance(mService).getPhoneNumsByJid(jid);
			vcard.addAllPhoneList(positionPhoneNums);
			
			vcard.clearMetaMap();
			Map<String, Meta> metaMap = MetaHelper.getHelperInstance(mService).getMetaMap(jid);
			vcard.setMetaMap(metaMap);
		}
		// Null when the vcard table has no row for jid.
		return vcard;
	}

	/**
	 * 向服务器查询某人的vcard
	 */
	@Override
	public Vcard loadVcard(String jid) throws RemoteException {
		// VcardQuery.load queries the server for jid over the connection. Any exception thrown in
		// this block turns the result into null.
		VcardQuery vcardQuery = new VcardQuery();
		Vcard rtnVcard;
		try {
			vcardQuery.load(mConnection, jid);

			// The avatar bytes from the reply are cached under an id generated from them, and the
			// card keeps that id as its temporary avatar id.
			String avatarId = vcardQuery.getQiXinAvatar().generateAvatarId();
			byte[] avatar = vcardQuery.getQiXinAvatar().getBinval();

			((CoreService) mService).mAvatarManager.putAvatar(avatarId, avatar);
			
			rtnVcard = new Vcard(jid);
			rtnVcard.setNickName(vcardQuery.getVcard().getNickName());
			rtnVcard.setCompanyEmail(vcardQuery.getVcard().getCompanyEmail());
			rtnVcard.setTmpAvatarId(avatarId);
			
			List<PhoneNum> phoneNums = vcardQuery.getVcard().getPhoneList();
			for (PhoneNum phoneNum : phoneNums) {
				// The type code picks the field a number fills. Codes outside 0 to 6 are dropped
				// from both the fields and the phone list.
				switch (phoneNum.getType()) {
				case 0:
					// 更新phonenumsip
					rtnVcard.setSipAccount(phoneNum);
					rtnVcard.addPhoneList(phoneNum);
				break;
				case 1:
					// 更新phonemobile
					rtnVcard.setWorkCell(phoneNum);
					rtnVcard.addPhoneList(phoneNum);
				break;
				case 2:
					// 更新shortnumber
					rtnVcard.setMobileShort(phoneNum);
					rtnVcard.addPhoneList(phoneNum);
				break;
				case 3:
					// 更新workvoice
					rtnVcard.setWorkVoice(phoneNum);
					rtnVcard.addPhoneList(phoneNum);
				break;
				case 4:
					// 更新workFax
					rtnVcard.setWorkFax(phoneNum);
					rtnVcard.addPhoneList(phoneNum);
				break;
				case 5:
					// 更新homeCell
					rtnVcard.setHomeCell(phoneNum);
					rtnVcard.addPhoneList(phoneNum);
				break;
				case 6:
					// 更新homeVoice
					rtnVcard.setHomeVoice(phoneNum);
					rtnVcard.addPhoneList(phoneNum);
				break;
				default:
					break;
				}
				
			}
			rtnVcard.setHomeEmail(vcardQuery.getVcard().getHomeEmail());
			rtnVcard.setOrgName(vcardQuery.getVcard().getOrgName());
			rtnVcard.setOrgUnit(vcardQuery.getVcard().getOrgUnit());
			rtnVcard.setTitle(vcardQuery.getVcard().getTitle());
			rtnVcard.setSignatrue(vcardQuery.getVcard().getSignatrue());
			rtnVcard.setSex(vcardQuery.getVcard().getSex());
			String pinyin = vcardQuery.getVcard().getPinyin();
			String shortpy = vcardQuery.getVcard().getShortPinyin();
			String engName = vcardQuery.getVcard().getEngName();
			String avatarUrl = vcardQuery.getVcard().getAvatarUrl();
			
			// If either pinyin form is missing, both are regenerated from the nickname. Spaces are
			// always removed from the short form, e.g. "z s" becomes "zs".
			if(TextUtils.isEmpty(pinyin) || TextUtils.isEmpty(shortpy)){
				// 没有拼音，自己生成
				String name = vcardQuery.getVcard().getNickName();
				pinyin = ChineseHelper.hanziToPinyin(name);
				
				if(!TextUtils.isEmpty(ChineseHelper.hanziToShortPinyin(name))){
					shortpy = ChineseHelper.hanziToShortPinyin(name).replaceAll(" ", "");
				}else{
					shortpy = ChineseHelper.hanziToShortPinyin(name);
				}
			}else{
				if(!TextUtils.isEmpty(shortpy)){
					shortpy = shortpy.replaceAll(" ", "");
				}
			}
			
			rtnVcard.setPinyin(pinyin);
			rtnVcard.setShortPinyin(shortpy);
			rtnVcard.setEngName(engName);
			rtnVcard.setAvatarUrl(avatarUrl);
			// 组成vcard，以及attrs
			VcardHelper.getHelperInstance(mService).addVcard(rtnVcard);
			rtnVcard.clearTenementList();
			List<TenementInfo> tenements = PositionHelper.getHelperInstance(mService).getPositionByJid(rtnVcard.getJid());
			rtnVcard.getTenementList().addAll(tenements);
		} catch (Exception e) {
			e.printStackTrace();
			rtnVcard = null;
		}
		return rtnVcard;
	}

	@Override
	public void addAvatar(Avatar avatar) throws RemoteException {
		// The avatar is recorded as the small avatar before listeners are told about it.
		AvatarHelper.getHelperInstance(mService).updateAvatarId(avatar, Avatar.SMALL_AVATAR);
		fireAvatarListeners(avatar);
	}

	@Override
	public void addAvatarListener(IAvatarListener listener) throws RemoteException {
		if (listener != null) {
			mAvatarListeners.register(listener);
		}
	}

	@Override
	public void removeAvatarListener(IAvatarListener listener) throws RemoteException {
		if (listener != null) {
			mAvatarListeners.unregister(listener);
		}
	}

	/**
	 * RemoteCallbackList allows one broadcast at a time, and each beginBroadcast must be paired
	 * with finishBroadcast. The method is synchronized so concurrent fires cannot overlap. A
	 * listener that throws is logged and skipped, and the others are still notified.
	 */
	private synchronized void fireAvatarListeners(Avatar avatar) {
		final int N = mAvatarListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				mAvatarListeners.getBroadcastItem(i).onAvatarChange2(avatar);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mAvatarListeners.finishBroadcast();
	}

	/**
	 * Downloads the avatar at url in the size of type (CacheFile.DOWN_SMALL_IMAGE or
	 * DOWN_LARGE_IMAGE) into the avatar folder, blocking, and records its id for jid. The id is
	 * made from the url, so a changed avatar gets a new file.
	 */
	@Override
	public boolean asynDownAvatar(String jid, String url, int type) throws RemoteException {
		if (TextUtils.isEmpty(jid) || TextUtils.isEmpty(url)) {
			return false;
		}
		// The file name is a hash of the url, with "_large" added for big images. A new url
		// therefore gives a new file, and the same url reuses a file already present.
		boolean large = type == CacheFile.DOWN_LARGE_IMAGE;
		String avatarId = StringUtils.hash(url) + (large ? "_large" : "");
		File file = new File(PathUtils.AVATAR_DIR, avatarId);
		if (!file.exists()) {
			// The avatar folder is created on first use so the download has somewhere to write.
			file.getParentFile().mkdirs();
			CacheFile cache = CacheTransferManager.getInstance().createCache(file, url);
			cache.setDownType(type);
			HttpDownloadImage download = new HttpDownloadImage(mService, CacheTransferManager.getInstance());
			download.setConnection(mConnection);
			// On a failed download the partial file is deleted so a later call retries instead of
			// reusing it.
			if (!download.doDownloadWithResult(cache, null)) {
				file.delete();
				return false;
			}
		}
		Avatar avatar = new Avatar(jid);
		avatar.setAvatarId(avatarId);
		// Both ids get the same value. The type decides which of them updateAvatarId records,
		// BIG_AVATAR for large and SMALL_AVATAR otherwise.
		avatar.setBigAvatarId(avatarId);
		avatar.setAvatarUrl(url);
		AvatarHelper.getHelperInstance(mService).updateAvatarId(avatar, large ? Avatar.BIG_AVATAR : Avatar.SMALL_AVATAR);
		fireAvatarListeners(avatar);
		return true;
	}

	/**
	 * The small avatar of jid is shown but its file (path) is missing: it is fetched in the
	 * background from the avatar url kept with the vcard. One request per jid at a time.
	 */
	@Override
	public void asynRequestAvatar(final String jid, String path) throws RemoteException {
		// Returns at once for an empty jid, or when a fetch for the same jid is still in flight.
		if (TextUtils.isEmpty(jid) || !mAvatarRequests.add(jid)) {
			return;
		}
		ShareExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The url is read from the stored card. An empty url makes asynDownAvatar
					// return false without downloading.
					asynDownAvatar(jid, VcardHelper.getHelperInstance(mService).getAvatarUrlByJid(jid),
							CacheFile.DOWN_SMALL_IMAGE);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					// The jid is released in finally, so a failed or thrown fetch does not block
					// later requests for it.
					mAvatarRequests.remove(jid);
				}
			}
		});
	}

	@Override
	public boolean modifyVcard(Vcard vcard, String version, String avatarVersion) {
		// 同步发送
		VcardModifyExt extension = new VcardModifyExt(vcard, version, avatarVersion);
		// Unlike the other senders here, this uses the single-attempt overload with no explicit
		// wait or retry count, and it sets no target address.
		IQ vcardResult = Utils.syncSendIQ(mConnection, extension, IQ.Type.SET);
		if (vcardResult == null || vcardResult.getType() == IQ.Type.ERROR) {
			return false;
		} 
		return true;
	}
	
	//新同步过程修改用户信息
	@Override
	public boolean modifyVcardNew(Vcard vcard, String version) {
		VcardModifyExt extension = new VcardModifyExt(vcard, version);
		// Up to 3 attempts with 5000 passed as the wait. Success means any reply that is not an
		// error.
		IQ vcardResult = Utils.syncSendIQWithRetry(mConnection, extension, IQ.Type.SET, 3, 5000);
		if (vcardResult == null || vcardResult.getType() == IQ.Type.ERROR) {
			return false;
		} 
		return true;
	}
	
	/**
	 * 上传向服务器要修改的字段
	 * @param vcardList 用户修改后的信息列表
	 * @return 是否上传成功
	 * @throws RemoteException
	 */
	@Override
	public boolean updateVcard(List<VCardItem> vcardList)
			throws RemoteException {
		UpdateVcardRequest updateVcard = new UpdateVcardRequest(vcardList);
		updateVcard.setTo("jeorganization."
				+ mConnection.getServiceName());
		updateVcard.setType(IQ.Type.SET);
		boolean ret = false;
		Log.d(TAG, "send updateVcard request to server");
		// Sent to the organization component with up to 3 attempts. Any non-error reply counts as
		// success.
		IQ reply = Utils.syncSendIQWithRetry(mConnection, updateVcard, IQ.Type.SET, 3, 5000);
		if(reply != null && reply.getType() != IQ.Type.ERROR) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 更新验证过的用户电话号码
	 * @param phone       会话人的手机号码
	 * @param authCode    验证码
	 * @return            是否更新成功
	 * @throws RemoteException
	 */
	@Override
	public boolean rebindAuthPhone(String phone, String authCode) throws RemoteException {
		boolean ret = false;
		BindAuthPhone bindAuthPhone = new BindAuthPhone(phone, authCode);
		bindAuthPhone.setTo("jeorganization."
				+ mConnection.getServiceName());
		bindAuthPhone.setType(IQ.Type.SET);
		IQ reply = Utils.syncSendIQWithRetry(mConnection, bindAuthPhone, IQ.Type.SET, 3, 5000);
		// Stricter than the other setters: only a RESULT reply counts as success.
		if(reply != null && reply.getType() == IQ.Type.RESULT) {
			ret = true;
		}
		return ret;
	}
	
	@Override
	public boolean modifyAvatar(String avatarUrl) {
		AvatarUploadExtension extension = new AvatarUploadExtension(avatarUrl);
		// No type is set here, so the extension's own default applies.
		extension.setTo("jeorganization." + mConnection.getServiceName());
		IQ vcardResult = Utils.syncSendIQWithRetry(mConnection, extension, IQ.Type.SET, 3, 5000);
		if (vcardResult == null || vcardResult.getType() == IQ.Type.ERROR) {
			return false;
		} 
		return true;
	}

	
	@Override
	public void getSingleHeadImg(String jid) throws RemoteException {
		GetHeadImgExtension getHeadImgExtension = new GetHeadImgExtension();
		getHeadImgExtension.setJid(jid);
		getHeadImgExtension.setType(IQ.Type.GET);
		getHeadImgExtension.setFrom(mConnection.getUser());
		getHeadImgExtension.setTo("jeorganization."
				+ mConnection.getServiceName());
		// sendPacket does not wait for a reply, and nothing in this method reads one.
		mConnection.sendPacket(getHeadImgExtension);
	}

	@Override
	public String upLoadAvatar(String fileDir) throws RemoteException {
		// 使用webserver上传接口上传头像
		String upLoadPath = "";
		File localFile = new File(fileDir);
		CacheFile cacheFile = CacheTransferManager.getInstance().createCache(localFile, null);
		// The SHA-256 digest of the local file is set on the cache entry before the upload starts.
		cacheFile.setDigest(FileHashUtils.digestFileSHA256(fileDir, "SHA-256"));
		cacheFile.setCacheType(5);
		AbsUpload fileUploadTask = HttpTransportFactory.getPutUploadInstance(44);
		fileUploadTask.setConnection(mConnection);
		fileUploadTask.setTransferManager(CacheTransferManager.getInstance());
		// Blocks until the upload finishes. The server url is read from the cache entry only on
		// success, so an empty string means failure.
		boolean result = fileUploadTask.doUploadWithResult(cacheFile, null);
		if(result) {
			upLoadPath = cacheFile.getSrcUrl();
		}
		return upLoadPath;
	}
	
	@Override
	public void updateAvatarUrl(String jid, String avatarUrl)
			throws RemoteException {
		// Changes only the locally stored avatar url. Nothing is sent to the server.
		VcardHelper.getHelperInstance(mService).updateAvatarUrlByJid(
				jid, avatarUrl);
	}

	// 派发vcard变更的广播
	@Override
	public synchronized void fireVcardUpdateListener(Vcard vcard)
			throws RemoteException {
		// Synchronized for the same reason as fireAvatarListeners: only one broadcast may run at a
		// time.
		final int N = mVcardUpdateListeners.beginBroadcast();
		for (int i = 0; i < N; i++) {
			IVcardUpdateListener onlineStatusUpdatedListener = mVcardUpdateListeners
					.getBroadcastItem(i);
			onlineStatusUpdatedListener.onVcardUpdate(vcard);
		}
		mVcardUpdateListeners.finishBroadcast();
	}

	@Override
	public void subScribeVCard(final String jid) throws RemoteException {
		if(!TextUtils.isEmpty(jid)) {
			// The subscription runs on the shared executor, so the call returns before the server
			// replies. An empty jid is ignored.
			Runnable r = new Runnable() {
				
				public void run() {
					// A jid already subscribed since the last clearVcardSubscribe is not sent
					// again.
					if(mSubScribeList.contains(jid)) {
						// 本次通信中已经订阅过改jid
						return;
					}
					long startTime = System.currentTimeMillis();
					SubscribeVCard vcardSubscribe = new SubscribeVCard();
					vcardSubscribe.setFrom(mConnection.getUser());
					vcardSubscribe.setTo("jesubscribe."
							+ mConnection.getServiceName());
					vcardSubscribe.setType(IQ.Type.SET);
					vcardSubscribe.addJidItem(jid);
					// Sent to the subscribe component, "jesubscribe." plus the service name, with
					// up to 3 attempts. The jid is recorded only after a non-error reply.
					IQ reply = Utils.syncSendIQWithRetry(mConnection, vcardSubscribe, IQ.Type.SET, 3, 5000);
					if (reply != null && reply.getType() != IQ.Type.ERROR) {
						mSubScribeList.add(jid);
						if (reply instanceof SubscribeVCard) {
							Map<String, String> map = ((SubscribeVCard) reply)
									.getVCardVersionMap();
							JeMap vcJeMap = new JeMap();
							Iterator<String> iterator = map.keySet().iterator();
							while(iterator.hasNext()){
								String tmpJid = iterator.next();
								String mainVersion = map.get(tmpJid);
								String localMainVersion = VcardHelper.getHelperInstance(mService)
										.getMainVersion(tmpJid);
								// 顺便比较主版本号
								if(!mainVersion.equals(localMainVersion)){
									vcJeMap.put(tmpJid, localMainVersion);
								}
							}
							if(!vcJeMap.isEmpty()){
								try {
									getVcards(vcJeMap, true);
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						}
					}
					long endTime = System.currentTimeMillis();
					// Logs how long the whole subscribe round took, including any refetch.
					JeLog.d(TAG, "SubscribeVCard, total time exhaust: " + (endTime - startTime) + "ms");
				}
			};
			ShareExecutorService.execute(r);
		}
		
	}

	@Override
	public void clearVcardSubscribe() {
		// After clearing, the next subScribeVCard call for each jid sends a subscription to the
		// server again.
		mSubScribeList.clear();
	}
}
