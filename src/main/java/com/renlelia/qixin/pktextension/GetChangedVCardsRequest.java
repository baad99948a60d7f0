/*
 * Builds a getVCards query in the je:eim:org namespace from its fields and also holds the Vcard
 * objects and count that a reply fills in. Only the query fields reach the markup; count and the
 * Vcard list are never serialized.
 */
package com.renlelia.qixin.pktextension;

import android.text.TextUtils;

import com.renlelia.qixin.service.Vcard;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class GetChangedVCardsRequest extends IQ {
    /**
     * With nothing set, the defaults give <getVCards
     * type="mainVersion"><scope>all</scope><startTime></startTime><includeVCard>true</includeVCard><withDn>true</withDn><startIndex>0</startIndex><maxNumber>30</maxNumber></getVCards>
     * inside the jeExtension wrapper.
     */
    private String type = "mainVersion";
    private String scope = "all";
    private String tenementId = "";
    private String startTime = "";
    private String endTime = "";
    private boolean includeVCard = true;
    private boolean withDn = true;
    private int startIndex = 0;
    private int maxNumber = 30;
    
    /**
     * Not read by getChildElementXML; only its getter and setter use it.
     */
    private int count = 0;
    
    private List<Vcard> mVcardList = new ArrayList<Vcard>();

	public String getVersionType() {
		return type;
	}

	public void setVersionType(String type) {
		this.type = type;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getTenementId() {
		return tenementId;
	}

	public void setTenementId(String tenementId) {
		this.tenementId = tenementId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public boolean isIncludeVCard() {
		return includeVCard;
	}

	public void setIncludeVCard(boolean includeVCard) {
		this.includeVCard = includeVCard;
	}

	public boolean isWithDn() {
		return withDn;
	}

	public void setWithDn(boolean withDn) {
		this.withDn = withDn;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getMaxNumber() {
		return maxNumber;
	}

	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
    
	public void setVcardList(List<Vcard> vcardList) {
		// Replaces the list rather than copying into it; addVcard then appends to the list passed
		// in, which must not be null.
		this.mVcardList = vcardList;
	}
	
    public List<Vcard> getVcardList() {
        return mVcardList;
    }

    public void addVcard(Vcard vcard) {
    	mVcardList.add(vcard);
    }

	@Override
	public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<jeExtension xmlns=\"je:eim:org\">");
        buf.append("<getVCards type=\"").append(type).append("\">");
        buf.append("<scope>").append(scope).append("</scope>");
        // tenementId and endTime are left out when null or empty, while startTime is always
        // written, even as an empty element.
        if (!TextUtils.isEmpty(tenementId)) {
        	buf.append("<tenementId>").append(tenementId).append("</tenementId>");
        }
        
        buf.append("<startTime>").append(startTime).append("</startTime>");
        
        if (!TextUtils.isEmpty(endTime)) {
        	buf.append("<endTime>").append(endTime).append("</endTime>");
        }
        // Booleans and ints are appended as their true/false or decimal text.
        buf.append("<includeVCard>").append(includeVCard).append("</includeVCard>");
        buf.append("<withDn>").append(withDn).append("</withDn>");
        buf.append("<startIndex>").append(startIndex).append("</startIndex>");
        buf.append("<maxNumber>").append(maxNumber).append("</maxNumber>");
        buf.append("</getVCards>");
        buf.append("</jeExtension>");
        return buf.toString();
	}
}
