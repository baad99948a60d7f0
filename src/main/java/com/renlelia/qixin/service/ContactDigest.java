/*
 * Holds the identity and presence summary of one XMPP contact: a bare jid plus the resources seen
 * and the one selected. It also keeps nick, pinyin, department, signature and phone numbers.
 * Instances cross process boundaries through Parcelable, with the parcel constructor reading
 * fields in the same order writeToParcel writes them. Helpers convert between jids and xmpp: URIs.
 * setStatusFromPresence keeps a per-device online mask that each presence updates bit by bit.
 * Equality and hashing use only the bare jid.
 */
package com.renlelia.qixin.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlelia.qixin.utils.StatusType;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/*
 * Minimal information to identify a contact.
 * Remember to add new fields to the Parcelable implementation.
 */
public class ContactDigest implements Parcelable{
	private static String TAG = "Contact";
	protected String mJid;
	protected String departID;
	protected String nick; 
	protected String pinyin;
	
	protected String shortPinyin;
	
	protected int mStatus;
	private String mSelectedRes;
	/**
	 * Known resources of the contact; stays null after the jid-and-nick constructor until addRes
	 * runs.
	 */
	private List<String> mRes;
	
	private String mSignatrue;
	/*联系方式*/
	private String officeTelPhone;
	private String officePhone;
	private String officeCell;
	private String privateTelPhone;
    
    public static final Parcelable.Creator<ContactDigest> CREATOR = new Parcelable.Creator<ContactDigest>() {  
        public ContactDigest createFromParcel(Parcel in) {  
            return new ContactDigest(in);  
        }  
  
        public ContactDigest[] newArray(int size) {  
            return new ContactDigest[size];
        }  
    };  
  
    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field to one side but
     * not the other shifts every later read.
     */
    public ContactDigest(Parcel in){  
        mJid = in.readString();
        departID = in.readString();
        nick =  in.readString();
        pinyin = in.readString();
        shortPinyin = in.readString();
        mStatus = in.readInt();
        mSelectedRes = in.readString();
        // Always a fresh non-null list here, filled from the parcel.
        mRes = new ArrayList<String>();
        in.readStringList(mRes);
        mSignatrue = in.readString();
        officeTelPhone = in.readString();
        officePhone = in.readString();
        officeCell = in.readString();
        privateTelPhone = in.readString();
        
    }  
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(departID);
        dest.writeString(nick);
        dest.writeString(pinyin);
        dest.writeString(shortPinyin);
        dest.writeInt(mStatus);
        dest.writeString(mSelectedRes);
        dest.writeStringList(getRes());
        dest.writeString(mSignatrue);
        dest.writeString(officeTelPhone);
        dest.writeString(officePhone);
        dest.writeString(officeCell);
        dest.writeString(privateTelPhone);

    }  
    
	/**
	 * Leaves mRes and mSelectedRes null and sets no pinyin.
	 */
	public ContactDigest(String jid, String nn)
	{
		mJid = jid;
		nick = nn;
		mStatus = 0;
	}

	/**
	 * For user@host/res this gives mJid user@host, nick user, and res as both the selected and the
	 * only resource; an empty resource is not added.
	 */
	public ContactDigest(String jid)
	{
		mJid = StringUtils.parseBareAddress(jid);
		nick = StringUtils.parseName(mJid);
		mRes = new ArrayList<String>();
		mSelectedRes = StringUtils.parseResource(jid);
		if(!"".equals(mSelectedRes)){
			mRes.add(mSelectedRes);
		}
		mStatus = 0;
	}
	
	public ContactDigest(Uri uri)
	{
		// Any scheme other than xmpp throws IllegalArgumentException; unlike the jid constructor,
		// the resource is added even when empty.
		if (!"xmpp".equals(uri.getScheme())) throw new IllegalArgumentException();
		String enduri = uri.getEncodedSchemeSpecificPart();
		mJid = StringUtils.parseBareAddress(enduri);
		nick = StringUtils.parseName(mJid);
		mRes = new ArrayList<String>();
		
		mSelectedRes = StringUtils.parseResource(enduri);
		mRes.add(mSelectedRes);
		mStatus = 0;
	}
	
	public static String getJidFromUri(Uri uri)
	{
		if (!"xmpp".equals(uri.getScheme())) throw new IllegalArgumentException();
		String enduri = uri.getEncodedSchemeSpecificPart();
		String jid = StringUtils.parseBareAddress(enduri);
        return jid;
	}
	
	
	// converts a jid to an xmpp: uri such as xmpp:user@server/resource
	public static Uri makeXmppUri(String jid)
	{
		// The '@' is written only when the jid has a local part, so a plain host becomes
		// xmpp:host; an empty resource adds no slash.
		StringBuilder build = new StringBuilder("xmpp:");
		String name = StringUtils.parseName(jid);
		build.append(name);
		if(!"".equals(name))
		{
			build.append('@');
		}
		build.append(StringUtils.parseServer(jid));
		String resource = StringUtils.parseResource(jid);
		if(!"".equals(resource))
		{
			build.append('/');
			build.append(resource);
		}
        Uri u = Uri.parse(build.toString());
        return u;
	}
	
	/**
	 * Builds the same URI as makeXmppUri on the bare jid, but takes the resource from the argument
	 * instead of the stored jid.
	 */
	public Uri toUri(String resource)
	{
		StringBuilder build = new StringBuilder("xmpp:");
		String name = StringUtils.parseName(mJid);
		build.append(name);
		if(!"".equals(name))
		{
			build.append('@');
		}
		build.append(StringUtils.parseServer(mJid));
		
		if(!"".equals(resource)) 
			{
				build.append('/');
				build.append(resource);
			}
		
        Uri u = Uri.parse(build.toString());
        return u;
	}
	
	/**
	 * Returns the bare jid plus /selected resource when one is set, e.g. user@host/res; otherwise
	 * just the bare jid.
	 */
	public String getJIDWithRes()
	{
		StringBuilder build = new StringBuilder(mJid);
		if (mSelectedRes != null && !"".equals(mSelectedRes)) {
			build.append('/').append(mSelectedRes);
		}
		return build.toString();
	}
	
	/**
	 * Creates the list on first use and ignores a resource already present.
	 */
	public void addRes(String res)
	{
		if (mRes == null) {
			mRes = new ArrayList<String>();
		}
		if(!mRes.contains(res)){
			mRes.add(res);
		}
	}
	
	public void delRes(String res)
	{
		if (mRes != null) {
			mRes.remove(res);
		}
	}
	
	public String getSelectedRes()
	{
		return mSelectedRes;
	}
	
	/**
	 * Returns the live list, not a copy, and may return null.
	 */
	public List<String> getRes()
	{
		return mRes;
	}
	
	public void setSignatrue(String s){
		mSignatrue = s;
	}
	public String getSignatrue(){
		return mSignatrue;
	}
	
	public String getNick(){
		return nick;
	}
	
	public void setNick(String newnick){
		nick = newnick;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getShortPinyin() {
		return shortPinyin;
	}

	public void setShortPinyin(String shortPinyin) {
		this.shortPinyin = shortPinyin;
	}
	
	
	public String getOfficeTelPhone() {
		return officeTelPhone;
	}

	public void setOfficeTelPhone(String officeTelPhone) {
		this.officeTelPhone = officeTelPhone;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getOfficeCell() {
		return officeCell;
	}

	public void setOfficeCell(String officeCell) {
		this.officeCell = officeCell;
	}

	public String getPrivateTelPhone() {
		return privateTelPhone;
	}

	public void setPrivateTelPhone(String privateTelPhone) {
		this.privateTelPhone = privateTelPhone;
	}



	// mStatus is a bit mask: 1 = PC, 2 = Android, 4 = iOS
	public void setStatusFromPresence(Presence presence)
	{
		// Only the three resources below change the mask; a presence from any other resource
		// leaves mStatus untouched.
		int tmpStatus = StatusType.getStatusFromPresence(presence);
		if (StringUtils.parseResource(presence.getFrom()).equals("uc")) {//电脑
			if (tmpStatus == 0) {
				// A zero status clears this device's bit: masking with 6 keeps only the Android
				// and iOS bits, so 3 (PC and Android) becomes 2.
				mStatus = mStatus & 6; 
			}else {
				mStatus |= 1; 	
			}
		}else if (StringUtils.parseResource(presence.getFrom()).equals("UC_Mobile")) {//安卓
			if (tmpStatus == 0) {
				// Masking with 5 keeps only the PC and iOS bits, clearing Android.
				mStatus = mStatus & 5; 
			}else {
				mStatus |= 2; 	
			}
		}else if (StringUtils.parseResource(presence.getFrom()).equals("qx_iOS")) {//苹果 
			if (tmpStatus == 0) {
				// Masking with 3 keeps only the PC and Android bits, clearing iOS.
				mStatus = mStatus & 3; 
			}else {
				mStatus |= 4; 	
			}
		}
	}
	/**
	 * Replaces the whole mask with the adapter's status instead of updating one device bit.
	 */
	public void setStatus(PresenceAdapter presence)
	{
		mStatus = presence.getStatus();
	}
	
	public String getJid(){
		return mJid;
	}
	
	public void setJID(String jid){
		mJid = jid;
	}
	
	public String getDepartID() {
		return departID;
	}

	public void setDepartID(String departID) {
		this.departID = departID;
	}

	public void setStatus(int s){
		mStatus = s;
	}
	
	public int getStatus(){
		return mStatus;
	}
	
	@Override
	public int hashCode(){
		return mJid.hashCode();
	}
	
	public Uri toUri()
	{
		return makeXmppUri(mJid);
	}
	
	@Override
	public boolean equals(Object other){
		if(! (other instanceof ContactDigest)) return false; //must be contact, and the jid must be the same
		
		if(other == this) return true;
		
		// Compares only jids; resources, nick and status are ignored.
		return ((ContactDigest)other).getJid().equals(getJid());
	}

	@Override
	public String toString()
	{
		// Prints the jid and the resource list, e.g. user@host/[[res]].
		if(mJid != null)
			return mJid + "/[" + mRes + "]";
		else
			return super.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
