/*
 * Builds the child XML of an IQ that sets one vCard field, avatar, to the given url. The
 * jeExtension element wraps updateVCard, which wraps the XML of a VCardItem with an empty first
 * argument and the url as given.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.VCardItem;

import org.jivesoftware.smack.packet.IQ;

/**
 * Sets the user's avatar to an image already uploaded to the file server: an updateVCard of the
 * avatar field (je:eim:org) at jeorganization.
 */
public class AvatarUploadExtension extends IQ {

	private final String mAvatarUrl;

	public AvatarUploadExtension(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<jeExtension xmlns=\"je:eim:org\">");
		buf.append("<updateVCard>").append(new VCardItem("", "avatar", mAvatarUrl).toXML()).append("</updateVCard>");
		buf.append("</jeExtension>");
		return buf.toString();
	}
}
