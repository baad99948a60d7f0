/*
 * Sends only the target jid. The avatar fields are filled on this object when a reply or a server
 * push is parsed, so the same class carries data in both directions, and getAvatar stays null
 * until setAvatar is called.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Avatar;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks jeorganization for a user's head image (getHeadImg in the organization namespace). The
 * reply, or a set pushed by the server, is read by OrgExtensionProvider: the image URL, or an
 * avatar without image.
 */
public class GetHeadImgExtension extends IQ {

	private String mJid;
	private String mAvatarUrl;
	private Avatar mAvatar;

	public void setJid(String jid) {
		mJid = jid;
	}

	public void setAvatarUrl(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	public Avatar getAvatar() {
		return mAvatar;
	}

	public void setAvatar(Avatar avatar) {
		mAvatar = avatar;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/organization\">");
		buf.append("<getHeadImg>");
		// Without a jid the element is sent empty as "<getHeadImg></getHeadImg>". The jid is
		// escaped because it sits inside a quoted attribute.
		if (mJid != null) {
			buf.append("<user jid=\"").append(StringUtils.escapeForXML(mJid)).append("\"/>");
		}
		buf.append("</getHeadImg>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
