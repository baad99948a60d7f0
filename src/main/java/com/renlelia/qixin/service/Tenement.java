/*
 * Describes a tenant organisation: ids, names, flags for the voice gateway and for newer data,
 * creation date, user count, super admin, icon and status, plus lists of admin ids and
 * departments. It is built empty from an id and then filled by setters and add methods, or rebuilt
 * from a Parcel. writeToParcel and the Parcel constructor must agree field for field. The order is
 * the strings, then the two flags each as a one-element boolean array, then the count and the
 * remaining strings, then the admin and department lists.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Tenement implements Parcelable {
    public static int TYPE_NOT_LOAD_DB = 0x00;

    public static int TYPE_LOAD_DB = 0x01;

    private String tid;

    private String sipCode;

    private String name;

    private String shortName;

    private boolean isVoiceGatewayEnable;

    private boolean hasNewer;

    private String creationDate;

    private int userCount;

    private String superAdmin;

    private String icon;

    private String status;

    /**
     * Wrapped by Collections.synchronizedList, so single add and get calls from different threads
     * do not corrupt it. Iterating still needs the caller to lock the list.
     */
    private List<String> adminList = Collections.synchronizedList(new ArrayList<String>());

    private List<Department> departList = Collections.synchronizedList(new ArrayList<Department>());

    public Tenement(String tenementId) {
        this.tid = tenementId;
    }

    public Tenement(Parcel in) {
        this.tid = in.readString();
        this.sipCode = in.readString();
        this.name = in.readString();
        this.shortName = in.readString();
        // Each flag travels as its own one-element boolean array, matching writeToParcel. The
        // array length here must equal the written length or readBooleanArray will not accept it.
        boolean[] array = new boolean[1];
        in.readBooleanArray(array);
        isVoiceGatewayEnable = array[0];
        boolean[] array1 = new boolean[1];
        in.readBooleanArray(array1);
        hasNewer = array1[0];
        this.creationDate = in.readString();
        this.userCount = in.readInt();
        this.superAdmin = in.readString();
        this.icon = in.readString();
        this.status = in.readString();
        // readList appends into the lists created by the field initialisers, so the rebuilt
        // object's lists are synchronized again.
        in.readList(adminList, String.class.getClassLoader());
        in.readList(departList, Department.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tid);
        dest.writeString(this.sipCode);
        dest.writeString(this.name);
        dest.writeString(this.shortName);

        boolean[] array = new boolean[1];
        array[0] = this.isVoiceGatewayEnable;
        boolean[] array1 = new boolean[1];
        array1[0] = this.hasNewer;

        // Flags are written as isVoiceGatewayEnable and then hasNewer, which is the order the
        // reader expects.
        dest.writeBooleanArray(array);
        dest.writeBooleanArray(array1);
        dest.writeString(this.creationDate);
        dest.writeInt(this.userCount);
        dest.writeString(this.superAdmin);
        dest.writeString(this.icon);
        dest.writeString(this.status);
        // writeList needs each element to be a type that Parcel can write, so every Department put
        // in this list must be writable that way.
        dest.writeList(this.adminList);
        dest.writeList(this.departList);
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getSipCode() {
        return sipCode;
    }

    public void setSipCode(String sipCode) {
        this.sipCode = sipCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public boolean isVoiceGatewayEnable() {
        return isVoiceGatewayEnable;
    }

    public void setVoiceGatewayEnable(boolean isVoiceGatewayEnable) {
        this.isVoiceGatewayEnable = isVoiceGatewayEnable;
    }

    public boolean hasNewer() {
        return hasNewer;
    }

    public void setHasNewer(boolean hasNewer) {
        this.hasNewer = hasNewer;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSuperAdmin() {
        return superAdmin;
    }

    public void setSuperAdmin(String superAdmin) {
        this.superAdmin = superAdmin;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public List<String> getAdminList() {
        return adminList;
    }

    /**
     * The given list replaces the synchronized one as it is, so thread safety then depends on what
     * the caller passes. Null is accepted here and handled later by addAdmin.
     */
    public void setAdminList(List<String> adminList) {
        this.adminList = adminList;
    }

    public void addAdmin(String adminId) {
        // Recreates the list as a plain ArrayList after setAdminList(null), and this replacement
        // is not synchronized.
        if (adminList == null) {
            adminList = new ArrayList<String>();
        }
        adminList.add(adminId);
    }

    public List<Department> getDepartmentList() {
        return departList;
    }

    /**
     * As with admins, the caller's list is stored directly.
     */
    public void setDepartmentList(List<Department> departList) {
        this.departList = departList;
    }

    public void addDepartment(Department department) {
        if (departList == null) {
            departList = new ArrayList<Department>();
        }
        departList.add(department);
    }

    public static final Creator<Tenement> CREATOR = new Creator<Tenement>() {

        @Override
        public Tenement createFromParcel(Parcel source) {
            return new Tenement(source);
        }

        @Override
        public Tenement[] newArray(int size) {
            return new Tenement[size];
        }
    };

    /**
     * Builds a one-line summary for logs. departList.toString() relies on each Department's own
     * toString.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("tid: ").append(this.tid);
        buffer.append(", sipCode: ").append(this.sipCode);
        buffer.append(", name: ").append(this.name);
        buffer.append(", shortName: ").append(this.shortName);
        buffer.append(", isVoiceGatewayEnable: ").append(this.isVoiceGatewayEnable);
        buffer.append(", hasNewer: ").append(this.hasNewer);
        buffer.append(", creationDate: ").append(this.creationDate);
        buffer.append(", userCount: ").append(this.userCount);
        buffer.append(", superAdmin: ").append(this.superAdmin);
        buffer.append(", icon: ").append(this.icon);
        buffer.append(", adminList: ").append(this.adminList);
        buffer.append(", departList: ").append(this.departList.toString());
        return buffer.toString();
    }
}
