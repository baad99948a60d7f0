/*
 * Call load first. It fetches the vCard over the connection, then rebuilds both results from
 * scratch, so the getters return null before any load and afterwards reflect only the latest one.
 * An XMPPException from the fetch is thrown before either field is assigned, which leaves the
 * previous results in place.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.PhoneNum;
import com.renlelia.qixin.service.Vcard;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Loads a user's vcard-temp vCard from the server (smackx VCard) and gives it as the app's Vcard
 * (name, work e-mail, phone numbers) and Avatar (the photo).
 */
public class VcardQuery {

	private Vcard mVcard;
	private Avatar mAvatar;

	public void load(XMPPConnection connection, String jid) throws XMPPException {
		VCard vCard = new VCard();
		vCard.load(connection, jid);

		mVcard = new Vcard(jid);
		String name = vCard.getNickName();
		// The nickname is preferred; when it is null, the formatted-name field FN is used instead.
		mVcard.setNickName(name != null ? name : vCard.getField("FN"));
		mVcard.setCompanyEmail(vCard.getEmailWork());
		// phone types as VcardManager.loadVcard reads them
		addPhone(vCard.getPhoneWork("CELL"), 1);
		addPhone(vCard.getPhoneWork("VOICE"), 3);
		addPhone(vCard.getPhoneWork("FAX"), 4);
		addPhone(vCard.getPhoneHome("CELL"), 5);
		addPhone(vCard.getPhoneHome("VOICE"), 6);

		mAvatar = new Avatar(jid);
		byte[] photo = vCard.getAvatar();
		if (photo != null) {
			// Without a photo, the avatar carries no binary value.
			mAvatar.setBinval(StringUtils.encodeBase64(photo));
		}
	}

	private void addPhone(String number, int type) {
		// Null and empty numbers are skipped, so only phone types present in the vCard are added.
		if (number != null && number.length() > 0) {
			mVcard.addPhoneList(new PhoneNum(number, type));
		}
	}

	public Vcard getVcard() {
		return mVcard;
	}

	public Avatar getQiXinAvatar() {
		return mAvatar;
	}
}
