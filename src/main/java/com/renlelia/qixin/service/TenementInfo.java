/*
 * Holds one member's profile inside a tenant: company, department, position, phones, email, job
 * number, status and icon, plus a list of extra attributes and a map of named Meta entries. Every
 * string starts as "" rather than null, so a freshly built object prints and parcels without nulls
 * until a setter or constructor argument brings one in. It is passed between components as a
 * Parcelable whose read and write order must stay aligned. The list and map are read back into the
 * instances the field initialisers create.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TenementInfo implements Parcelable {
    private String mTid = "";

    private String mCompanyName = "";

    private String mDepartment = "";

    private String mPosition = "";

    private String mTelePhone = "";

    private String mExtPhone = "";

    private String mWorkEmail = "";

    private String mJobNumber = "";

    private String mStatus = "";

    private String mIcon = "";

    /**
     * Starts empty, not null. setExtAttrs can replace it with null, and addExtAttr then recovers
     * from that.
     */
    private List<ExtAttr> mExtAttrs = new ArrayList<ExtAttr>();

    private Map<String, Meta> mMetaMap = new HashMap<String, Meta>();

    public TenementInfo(String tenementId) {
        mTid = tenementId;
    }

    /**
     * Arguments are stored as given, so a null here replaces the "" default. The icon is left at
     * "".
     */
    public TenementInfo(String tenementId, String company, String department, String position,
            String telePhone, String extPhone, String workEmail, String jobNumber, String status) {

        mTid = tenementId;
        mCompanyName = company;
        mDepartment = department;
        mPosition = position;
        mTelePhone = telePhone;
        mExtPhone = extPhone;
        mWorkEmail = workEmail;
        mJobNumber = jobNumber;
        mStatus = status;
    }

    /**
     * Same order as writeToParcel: ten strings, then the attribute list, then the meta map.
     * readList and readMap add into the empty collections created above, using the class loaders
     * of ExtAttr and Meta to rebuild the elements.
     */
    public TenementInfo(Parcel in) {
        mTid = in.readString();
        mCompanyName = in.readString();
        mDepartment = in.readString();
        mPosition = in.readString();
        mTelePhone = in.readString();
        mExtPhone = in.readString();
        mWorkEmail = in.readString();
        mJobNumber = in.readString();
        mStatus = in.readString();
        mIcon = in.readString();
        in.readList(mExtAttrs, ExtAttr.class.getClassLoader());
        in.readMap(mMetaMap, Meta.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTid);
        dest.writeString(mCompanyName);
        dest.writeString(mDepartment);
        dest.writeString(mPosition);
        dest.writeString(mTelePhone);
        dest.writeString(mExtPhone);
        dest.writeString(mWorkEmail);
        dest.writeString(mJobNumber);
        dest.writeString(mStatus);
        dest.writeString(mIcon);
        dest.writeList(mExtAttrs);
        dest.writeMap(mMetaMap);
    }

    public String getTid() {
        return mTid;
    }

    public void setTid(String tid) {
        this.mTid = tid;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    public void setCompanyName(String companyName) {
        this.mCompanyName = companyName;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public void setDepartment(String department) {
        this.mDepartment = department;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        this.mPosition = position;
    }

    public String getTelePhone() {
        return mTelePhone;
    }

    public void setTelePhone(String telePhone) {
        this.mTelePhone = telePhone;
    }

    public String getExtPhone() {
        return mExtPhone;
    }

    public void setExtPhone(String extPhone) {
        this.mExtPhone = extPhone;
    }

    public String getWorkEmail() {
        return mWorkEmail;
    }

    public void setWorkEmail(String workEmail) {
        this.mWorkEmail = workEmail;
    }

    public String getJobNumber() {
        return mJobNumber;
    }

    public void setJobNumber(String jobNumber) {
        this.mJobNumber = jobNumber;
    }

    public String getStatus() {
        // An empty or null status is reported as "joined", so callers never see "" here. The
        // stored value is unchanged, and toString shows the raw field.
        return TextUtils.isEmpty(mStatus) ? "joined" : mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

    public String getIcon() {
        return mIcon;
    }

    public void setIcon(String icon) {
        this.mIcon = icon;
    }

    public List<ExtAttr> getExtAttrs() {
        return mExtAttrs;
    }

    public void setExtAttrs(List<ExtAttr> extAttrs) {
        this.mExtAttrs = extAttrs;
    }

    public void addExtAttr(ExtAttr extAttr) {
        if (mExtAttrs == null) {
            mExtAttrs = new ArrayList<ExtAttr>();
        }
        mExtAttrs.add(extAttr);
    }

    public void clearMetaMap() {
        // Empties the current map in place, so anyone holding the map from getMetaMap sees it
        // cleared too.
        mMetaMap.clear();
    }

    public Map<String, Meta> getMetaMap() {
        // Returns the live map, not a copy. Only after setMetaMap(null) does it hand back an
        // immutable empty map.
        return (mMetaMap == null) ? Collections.<String, Meta> emptyMap() : mMetaMap;
    }

    public void setMetaMap(Map<String, Meta> metaMap) {
        mMetaMap = metaMap;
    }

    /**
     * A later put with the same name replaces the earlier Meta, as HashMap.put does.
     */
    public void addMeta(String metaName, Meta meta) {
        if (mMetaMap == null) {
            mMetaMap = new HashMap<String, Meta>();
        }
        mMetaMap.put(metaName, meta);
    }

    public void addAllMetaMap(Map<String, Meta> metaMap) {
        // Copies all entries into the current map and overwrites on duplicate names.
        mMetaMap.putAll(metaMap);
    }

    public static final Creator<TenementInfo> CREATOR = new Creator<TenementInfo>() {

        @Override
        public TenementInfo createFromParcel(Parcel source) {
            return new TenementInfo(source);
        }

        @Override
        public TenementInfo[] newArray(int size) {
            return new TenementInfo[size];
        }
    };

    /**
     * The ext part shows the attribute list through its toString. The meta map is not included.
     */
    public String toString() {
        return "tenementId: " + mTid + ", Company: " + mCompanyName + ", Department: "
                + mDepartment + ", Position: " + mPosition + ", telePhone: " + mTelePhone
                + ", extTelephone: " + mExtPhone + ", workEmail: " + mWorkEmail + ", jobNumber: "
                + mJobNumber + ", memberStatus: " + mStatus + ", icon: " + mIcon + ", ext: "
                + mExtAttrs;
    }
}
