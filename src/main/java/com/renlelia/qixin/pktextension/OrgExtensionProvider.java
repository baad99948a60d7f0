/*
 * Parses organisation-related IQ results into one of three IQ types: head image, organisation
 * version, or tenement info. parseIQ walks the events until the jeExtension end tag or the end of
 * the document. On a getHeadImg, version or getTenement start tag, it fills the matching pre-built
 * object and records retType. It then returns the object for the last element seen, or null.
 * processGetHead hands each user element to processImg. processImg saves image data to external
 * storage, stores the URL, and registers a placeholder avatar through the CoreService when a user
 * carries neither.
 */
package com.renlelia.qixin.pktextension;

import android.os.Environment;
import android.os.RemoteException;

import com.renlelia.qixin.CoreService;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.service.Avatar;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 组织架构解析类
 *
 */
public class OrgExtensionProvider implements IQProvider {
	/**
	 * Only processImg uses this, through its vcard manager, to record a placeholder avatar.
	 */
	private CoreService mCoreService;

	// 获取VCARD查询
	static final int RET_VCARD = 2;
	// 订阅用户上下线
	static final int RET_SUBSCRIBE = 3;
	// 获取头像
	static final int RET_GETHEAD = 4;
	// 组织架构版本号查询
	static final int RET_ORG_VERSION = 5;
	// 获取协作办公团体信息扩展
	static final int RET_TENEMENT = 6;

	private static final String TAG = OrgExtensionProvider.class.getSimpleName();

	public OrgExtensionProvider(CoreService coreService) {
		mCoreService = coreService;
	}

	/**
	 * 回调函数，将组织架构相关的xml报文(头像、版本号、团体信息)转化为IQ
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		// All three candidates are built up front. Only the one selected by retType is returned;
		// the others are discarded.
		GetHeadImgExtension headImgExt = new GetHeadImgExtension();
		GetOrgVersionExtension mGetOrgVersionExtension = new GetOrgVersionExtension();
		TenementGet mTenementGet = new TenementGet();

		// Stays -1 when no known element appears. No switch case matches, so parseIQ returns null.
		int retType = -1;
		int eventType = parser.getEventType();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("getHeadImg")) {
					// 获取头像
					processGetHead(parser, headImgExt);
					retType = RET_GETHEAD;
				} else if (parser.getName().equals("version")) {
					// 返回服务器上的组织架构当前版本号字符串
					// <version>1387944738000 - 100</version>;
					int type = parser.next();
					// For a version element such as 1387944738000 - 100, the whole text string is
					// stored unchanged. An empty version element produces no TEXT event, so the
					// version stays unset.
					if (type == XmlPullParser.TEXT) {
						mGetOrgVersionExtension.setVersion(parser.getText());
					}
					retType = RET_ORG_VERSION;
				} else if (parser.getName().equals("getTenement")) {
					// 获取到协作办公团体信息
					processtTenement(parser, mTenementGet);
					retType = RET_TENEMENT;
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// The loop ends at the first jeExtension end tag. A nested element with that name
				// would stop it early.
				if (parser.getName().equals("jeExtension")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		IQ iq = null;
		switch (retType) {
		case RET_GETHEAD:
			iq = headImgExt;
			break;
		case RET_ORG_VERSION:
			iq = mGetOrgVersionExtension;
			break;
		case RET_TENEMENT:
			iq = mTenementGet;
			break;
		}
		return iq;
	}

	/**
	 * 用于解析下载头像的报文
	 * 
	 * <iq type='result' id='getHeadImg_3'> <jeExtension
	 * xmlns='je:eim:vcard'><getHeadImg> <user
	 * jid='user01@im.example'> <BINVAL>1111111
	 * <BINVAL><EXTVAL>2222222</EXTVAL> </user> </getHeadImg> </jeExtension>
	 * </iq>
	 * 
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void processGetHead(XmlPullParser parser, GetHeadImgExtension headImgExt)
			throws XmlPullParserException, IOException {
		// Starts from the event after the getHeadImg start tag. It processes each user child and
		// stops at the getHeadImg end tag.
		String jid;

		int eventType;
		eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) {
					// 获取jid
					jid = parser.getAttributeValue(null, "jid");
					// processImg returns on the user end tag, so the next() below moves on to the
					// following sibling.
					processImg(parser, headImgExt, jid);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("getHeadImg")) {
					break;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	public void processImg(XmlPullParser parser, GetHeadImgExtension headImgExt, String jid)
			throws XmlPullParserException, IOException {
		// count stays 0 unless the user carries image data or a URL; only then the block at the
		// closing user tag runs.
		int count = 0;
		// count example: a user with one BINVAL text and one EXTVAL text gives count 2. A user
		// with only empty tags gives 0 and gets the placeholder avatar.
		int eventType;
		eventType = parser.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("BINVAL")) {
					if (parser.next() == XmlPullParser.TEXT) {
						// The count rises even when storage is unmounted and the image is not
						// saved.
						count++;
						// 保存图片到SD卡
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							BitmapUtil.saveBitmapToSDCard(parser.getText());
					}
				} else if (parser.getName().equals("EXTVAL")) {
					if (parser.next() == XmlPullParser.TEXT) {
						// With several users, each EXTVAL overwrites the URL, so the last one
						// found is kept.
						count++;
						// 保存URL
						headImgExt.setAvatarUrl(parser.getText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("user")) {
					// A user with no image data and no URL is recorded as NO_IMAGE with empty
					// URLs. The vcard manager is updated first, and the avatar is then attached to
					// the extension.
					if (count == 0) {
						try {
							Avatar avatar = new Avatar(jid);
							avatar.setAvatarId("NO_IMAGE");
							avatar.setBigAvatarId("");
							avatar.setAvatarUrl("");
							mCoreService.mVcardManager.updateAvatarUrl(jid, "");
							mCoreService.mVcardManager.addAvatar(avatar);
							headImgExt.setAvatar(avatar);
							return;
						} catch (RemoteException e) {
							// On RemoteException the trace is printed and the method falls through
							// to the return below, so the avatar is not attached.
							e.printStackTrace();
						}
					}
					return;
				}
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * 用于解析tenement的报文，目前只跳过当前节点
	 * 
	 * @throws Exception
	 */
	public void processtTenement(XmlPullParser parser, TenementGet tenementGet)
			throws Exception {

		// Advances only one event and fills no tenementGet fields, so a RESULT of type
		// RET_TENEMENT returns an empty TenementGet.
		parser.next();

	}
}
