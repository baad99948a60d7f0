/*
 * Request packet that asks the organization extension for a user's head image: getChildElementXML
 * writes a getHeadImg element naming the jid set through setJid. The avatar and avatar URL fields
 * are only stored and returned here and play no part in the XML.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Avatar;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * @ClassName: HeadImgQuery
 * @Description: 头像下载
 *
 **/

public class HeadImgQuery extends IQ {
	private String mJid;
	private String mAvatarUrl = "";
	private Avatar mAvatar;

	public void setJid(String jid) {
		mJid = jid;
	}

	public String getJid() {
		return mJid;
	}

	public void setAvatar(Avatar avatar) {
		mAvatar = avatar;
	}

	public Avatar getAvatar() {
		return mAvatar;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.mAvatarUrl = avatarUrl;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();

		// For a RESULT packet no child XML is produced. For any other type the jid is escaped for
		// XML before it is placed in the attribute.
		if (getType().equals(IQ.Type.RESULT)) {
			// do nothing
		} else {
			buf.append(
					"<jeExtension  xmlns=\"http://ejiahe.com/eim/organization\" >")
					.append("<getHeadImg>");

			// 查询代联系人的头像
			buf.append("<user jid=\"" + StringUtils.escapeForXML(mJid) + "\" />");
			buf.append("</getHeadImg>").append("</jeExtension>");
		}

		return buf.toString();
	}
}
