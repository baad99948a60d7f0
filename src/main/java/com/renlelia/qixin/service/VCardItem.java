/*
 * Holds one vCard attribute (a tid, an id and a value) that passes between processes as a
 * Parcelable and renders itself as an XML attr element for vCard updates.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Vcard info item
 */
public class VCardItem implements Parcelable {
	
	public static final Parcelable.Creator<VCardItem> CREATOR = new Parcelable.Creator<VCardItem>() {

		@Override
		public VCardItem createFromParcel(Parcel source) {
			return new VCardItem(source);
		}

		@Override
		public VCardItem[] newArray(int size) {
			return new VCardItem[size];
		}

	};
	
    private String tid;
	private String id;
	private String value;
	
	public VCardItem(String tid, String id, String value) {
		this.tid = tid;
		this.id = id;
		this.value = value;
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them: tid, id, value.
	 */
	public VCardItem(Parcel in) {
		tid = in.readString();
		id = in.readString();
		value = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tid);
		dest.writeString(id);
		dest.writeString(value);
	}
	
	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
    
    public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/** get item xml for updating VCard */
    public String toXML() {
        StringBuffer sBuf = new StringBuffer();       
        sBuf.append("<attr id=\"").append(id);
        if(!TextUtils.isEmpty(tid)) {
            sBuf.append("\" tenementId=\"").append(tid);
        }
        sBuf.append("\">").append(StringUtils.escapeForXML(value)).append("</attr>");
        return sBuf.toString();
    }
    
    /** print item */
    @Override
    public String toString() {
		// Null fields print as "null".
		return "id: " + id + ", tenementId: " + tid + ", value: " + value;
    }

	@Override
	public int describeContents() {
		return 0;
	}

}
