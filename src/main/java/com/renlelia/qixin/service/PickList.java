/*
 * Keeps an ordered list of picked contacts, with at most one per jid, and answers lookups and
 * counts over it. Contacts are added, found and removed by jid or phone number. The editable flag
 * decides which entries the bulk clear and the guarded remove may drop: after setAllUnEditable
 * locks every current entry, clearAllEditable and removeEditablePickedContact leave those entries
 * in place. The list is parcelled with writeList, each element through PickContact's own parcel
 * code, so editable flags are lost across a Parcel and every restored contact is editable again.
 */
package com.renlelia.qixin.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PickList implements Parcelable {

    private static final String TAG = PickList.class.getSimpleName();

    private List<PickContact> mPickList = new ArrayList<PickContact>();

    public PickList() {
    }

    public PickList(Parcel in) {
        // Appends into the already initialised empty list, rebuilding each element through
        // PickContact's CREATOR.
        in.readList(mPickList, PickContact.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(mPickList);
    }

    public static final Creator<PickList> CREATOR = new Creator<PickList>() {
        public PickList createFromParcel(Parcel source) {
            return new PickList(source);
        }

        public PickList[] newArray(int size) {
            return new PickList[size];
        }
    };

    /**
     * Returns the live backing list, so changes a caller makes to it change this PickList too.
     */
    public List<PickContact> getPickedList() {
        if (mPickList == null) {
            return Collections.emptyList();
        }
        return mPickList;
    }

    public void addPickedContact(final PickContact contact) {
        if (contact == null)
            return;
        if (mPickList == null)
            mPickList = new ArrayList<PickContact>();
        // Duplicates are judged by jid only. Adding a second contact whose jid equals an existing
        // one is ignored, so the first entry's phone and editable flag are kept.
        if (!containJid(contact.getJid())) {
            mPickList.add(contact);
        }
    }

    /**
     * PickContact does not override equals, so this removes only the very same object, not another
     * contact with the same jid; the jid overload covers that case.
     */
    public void removePickedContact(final PickContact contact) {
        if (mPickList != null)
            mPickList.remove(contact);
    }

    public void removePickedContact(final String jid) {
        if (mPickList != null) {
            PickContact contact = getContactByJid(jid);
            if (contact != null)
                mPickList.remove(contact);
        }
    }

    public void setAllUnEditable() {
        if (mPickList != null) {
            for (PickContact pickContact : mPickList) {
                pickContact.setEditable(false);
            }
        }
    }

    public void removeEditablePickedContact(final String jid) {
        if (mPickList != null) {
            PickContact contact = getContactByJid(jid);
            if (contact != null && contact.isEditable())
                mPickList.remove(contact);
        }
    }

    public void clearAllEditable() {
        if (mPickList == null || mPickList.isEmpty()) {
            return;
        }
        // Matches are collected first and removed afterwards, because removing from an ArrayList
        // inside its own for-each loop throws ConcurrentModificationException.
        ArrayList<PickContact> removeList = new ArrayList<PickContact>();
        for (PickContact pickContact : mPickList) {
            if (pickContact.isEditable()) {
                removeList.add(pickContact);
            }
        }
        mPickList.removeAll(removeList);
    }
    
    public void clearPickList() {
        mPickList.clear();
    }

    public boolean containJid(String jid) {
        for (PickContact pickContact : mPickList) {
            if (pickContact.getJid().equals(jid)) {
                return true;
            }
        }
        return false;
    }

    public boolean containPhone(String num) {
        for (PickContact pickContact : mPickList) {
            if (pickContact.getPhoneNum().equals(num)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty jids list always yields true, because containsAll of an empty collection is true.
     * With picked jids a and b, the query a, c yields false.
     */
    public boolean containsAllJids(List<String> jids) {
        List<String> list = getAllPickedJids();
        return list.containsAll(jids);
    }

    public PhoneNum getPhoneByJid(final String jid) {
        for (PickContact pickContact : mPickList) {
            if (pickContact.getJid().equals(jid)) {
                return pickContact.getPhone();
            }
        }
        return null;
    }

    public PickContact getContactByJid(final String jid) {
        if (mPickList != null) {
            for (PickContact contact : mPickList) {
                if (contact.getJid().equals(jid)) {
                    return contact;
                }
            }
        }
        return null;
    }

    public PickContact getContactByPhone(final String num) {
        if (mPickList != null) {
            for (PickContact contact : mPickList) {
                // Contacts with no phone are skipped, so they never match here.
                if (contact.getPhone() != null && contact.getPhone().getPhoneNum().equals(num))
                    return contact;
            }
        }
        return null;
    }

    public void changePhone(final String jid, final String phone, final int type) {
        PickContact contact = getContactByJid(jid);
        if (contact != null)
            contact.changePhone(phone, type);
    }

    private List<String> getAllPickedJids() {
        List<String> list = null;
        if (mPickList != null && !mPickList.isEmpty()) {
            list = new ArrayList<String>();
            for (PickContact pickContact : mPickList) {
                list.add(pickContact.getJid());
            }
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    public List<PickContact> getAllSipAccountContacts() {
        List<PickContact> list = null;
        if (mPickList != null && !mPickList.isEmpty()) {
            list = new ArrayList<PickContact>();
            for (PickContact pickContact : mPickList) {
                // Keeps only contacts that have a phone whose type is 0. The result is a new list,
                // or an immutable empty list when nothing is picked.
                if (pickContact.getPhone() != null && pickContact.getPhone().getType() == 0) {
                    list.add(pickContact);
                }
            }
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    public int getCount() {
        return mPickList == null ? 0 : mPickList.size();
    }

    /**
     * Counts entries whose editable flag equals the argument. With three entries of which two are
     * editable, true gives 2 and false gives 1; the two counts always add up to getCount().
     */
    public int getCount(boolean isEditable) {
        if (mPickList == null)
            return 0;
        int cnt = 0;
        for (PickContact contact : mPickList) {
            if (contact.isEditable() == isEditable)
                cnt++;
        }
        return cnt;
    }

    @Override
    public String toString() {
        return "mPickList=" + mPickList;
    }
}
