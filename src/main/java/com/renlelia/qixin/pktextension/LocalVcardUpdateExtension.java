/*
 * For each LocalVcard, the XML for one contact is produced by
 * ContactOrGroupAddExtension.getVcardXML. It is given the card's number and email lists, its jid
 * and name, and two pinyin forms of the name made by ChineseHelper. The results are wrapped in
 * updateContacts along with the part numbers.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

/**
 * Replaces backed-up phone-book contacts at jeprivatecontact (updateContacts), as part seqNo of
 * total parts; each contact is written as in ContactOrGroupAddExtension.
 */
public class LocalVcardUpdateExtension extends IQ {

	/**
	 * Stored by reference, like the id list in LocalContactDelExtension.
	 */
	private final ArrayList<LocalVcard> mVcards;
	private final int mSeqNo;
	private final int mTotal;

	public LocalVcardUpdateExtension(ArrayList<LocalVcard> vcards, int seqNo, int total) {
		mVcards = vcards;
		mSeqNo = seqNo;
		mTotal = total;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// A single writer instance is reused for every contact, and only its getVcardXML method is
		// called.
		ContactOrGroupAddExtension writer = new ContactOrGroupAddExtension();
		buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/private-contact\">");
		buf.append("<updateContacts seqNo=\"").append(mSeqNo).append("\" total=\"").append(mTotal).append("\">");
		for (LocalVcard vcard : mVcards) {
			// A null nick name becomes "" before it reaches getVcardXML and both pinyin
			// conversions, so none of them receives null.
			String name = vcard.getNickName() == null ? "" : vcard.getNickName();
			// The argument order must match getVcardXML's parameter list exactly. A null jid is
			// also replaced by "".
			buf.append(writer.getVcardXML(vcard.getWorkCellNumList(), vcard.getWorkVoiceNumList(),
					vcard.getWorkFaxNumList(), vcard.getHomeCellNumList(), vcard.getHomeVoiceNumList(),
					vcard.getJid() == null ? "" : vcard.getJid(), name, vcard.getCompanyEmailList(),
					vcard.getHomeEmailList(), ChineseHelper.hanziToPinyin(name),
					ChineseHelper.hanziToShortPinyin(name), vcard.getWorkPagerNumList()));
		}
		buf.append("</updateContacts>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
