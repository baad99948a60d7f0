/*
 * Builds an IQ that updates one private contact group. A slice of local vCards is written as
 * contacts to add, each with its emails, phone numbers and two pinyin keywords of its nickname,
 * and a list of ids is written as contacts to remove. The constructor fixes the slice and the
 * group name, getChildElementXML loops over the slice, and getVcardXML renders a single contact.
 * The date and jid lists are filled only through the add methods and are never written into the
 * request.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ContactOrGroupAddExtension extends IQ {
    /**
     * Like the two date lists, this list starts empty and is only appended to and returned;
     * getChildElementXML ignores it.
     */
    private ArrayList<String> mAddJidList = new ArrayList<String>();

    private ArrayList<String> mAddDateList = new ArrayList<String>();

    private ArrayList<String> mRemoveDateList = new ArrayList<String>();

    private String mUser;

    private List<LocalVcard> mLocalVcardList;

    private ArrayList<String> mRemoveJidList;

    private String groupName;

    /**
     * Half-open index range [mBegin, mEnd) into mLocalVcardList that selects which vCards go into
     * this request.
     */
    private int mBegin, mEnd;

    /**
     * This form leaves the vCard list, removal list and group name null, so getChildElementXML on
     * a non-RESULT instance needs the other constructor.
     */
    public ContactOrGroupAddExtension() {
    }

    public ContactOrGroupAddExtension(List<LocalVcard> localVcardList, ArrayList<String> removeContacts, String name,
            String user, int begin, int end) {
        mUser = user;
        mLocalVcardList = localVcardList;
        mRemoveJidList = removeContacts;

        // Strip angle brackets from the group name
        groupName = name;
        // Both brackets are removed outright, not escaped, so a name such as <Team> becomes Team;
        // name must not be null because replace is called on it.
        groupName = groupName.replace("<", "");
        groupName = groupName.replace(">", "");
        JeLog.d("AddContactOrGroup","name : " + groupName);
        // -1 means no limit on that side: begin -1 starts at 0 and end -1 becomes the list size,
        // so (-1, -1) on a list of 5 covers indices 0 to 4.
        mBegin = begin == -1 ? 0 : begin;
        mEnd = end == -1 ? localVcardList.size() : end;
    }

    public ArrayList<String> getAddDateList() {
        return mAddDateList;
    }

    public void addAddDateList(String date) {
        mAddDateList.add(date);
    }

    public ArrayList<String> getAddJidList() {
        return mAddJidList;
    }

    public void addAddJidList(String jid) {
        mAddJidList.add(jid);
    }

    public ArrayList<String> getRemoveDateList() {
        return mRemoveDateList;
    }

    public void addRemoveDateList(String date) {
        mRemoveDateList.add(date);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();

        if (this.getType().equals(IQ.Type.RESULT)) {
            return buf.toString();
        } else {
            buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/private-contact\">");
            buf.append("<updateGroup>");

            buf.append("<group  displayName=\"" + StringUtils.escapeForXML(groupName) + "\">");
            buf.append("<addContacts>");
            // The loop stops at the list size or at mEnd, whichever comes first, so an end past
            // the list cannot index beyond it: begin 2 and end 10 on 5 vCards writes indices 2, 3
            // and 4.
            for (int i = mBegin; i < mLocalVcardList.size() && i < mEnd; i++) {
                ArrayList<String> workCell = mLocalVcardList.get(i).getWorkCellNumList();
                ArrayList<String> workVoice = mLocalVcardList.get(i).getWorkVoiceNumList();
                ArrayList<String> workFax = mLocalVcardList.get(i).getWorkFaxNumList();
                ArrayList<String> homeCell = mLocalVcardList.get(i).getHomeCellNumList();
                ArrayList<String> homeVoice = mLocalVcardList.get(i).getHomeVoiceNumList();
                String jid = null;
                String nickName = null;
                // A missing jid or nickname is sent as an empty string, so the id and name
                // attributes are always present.
                if (mLocalVcardList.get(i).getJid() == null) {
                    jid = "";
                } else {
                    jid = mLocalVcardList.get(i).getJid();
                }
                if (mLocalVcardList.get(i).getNickName() == null) {
                    nickName = "";
                } else {
                    nickName = mLocalVcardList.get(i).getNickName();
                }

                ArrayList<String> companyEmail = mLocalVcardList.get(i).getCompanyEmailList();
                ArrayList<String> homeEmail = mLocalVcardList.get(i).getHomeEmailList();

                ArrayList<String> workPager = mLocalVcardList.get(i).getWorkPagerNumList();

                // The two pinyin keywords are computed from the raw nickname, not from the
                // empty-string substitute used for the name attribute.
                buf.append(getVcardXML(workCell, workVoice, workFax, homeCell, homeVoice, jid,
                        nickName, companyEmail, homeEmail,
                        ChineseHelper.hanziToPinyin(mLocalVcardList.get(i).getNickName()),
                        ChineseHelper.hanziToShortPinyin(mLocalVcardList.get(i).getNickName()),
                        workPager));
            }
            buf.append("</addContacts>");

            buf.append("<removeContacts>");
            // removeContacts must be non-null; each id becomes one externalContact element, and an
            // empty list gives an empty removeContacts element.
            for (String id : mRemoveJidList) {
                buf.append("<externalContact  id=\"" + StringUtils.escapeForXML(id) + "\" />");
            }

            buf.append("</removeContacts>");
            buf.append("</group>");

            buf.append("</updateGroup>");
            buf.append("</jeExtension>");

            return buf.toString();
        }
    }

    /**
     * Renders one contact as an externalContact element that wraps a vcard-temp vCard. Every list
     * argument must be non-null because each one is iterated directly; an empty list just emits no
     * entries of that kind. Emails come first, work before home. Phone numbers follow in a fixed
     * order: work cell, work voice, work pager, work fax, home cell, home voice. The pinyin and
     * short pinyin come last as two CATEGORIES keywords.
     */
    public String getVcardXML(ArrayList<String> workCellList, ArrayList<String> workVoiceList,
            ArrayList<String> workFaxList, ArrayList<String> homeCellList,
            ArrayList<String> homeVoiceList, String jid, String name,
            ArrayList<String> companyEmailList, ArrayList<String> homeEmailList, String pinyin,
            String shortPinyin, ArrayList<String> workPagerList) {
        StringBuilder buf = new StringBuilder();
        buf.append("<externalContact id=\"" + StringUtils.escapeForXML(jid) + "\" name=\""
                + StringUtils.escapeForXML(name) + "\">");
        buf.append("<vCard  xmlns=\"vcard-temp\">");
        // Name, organization, note, title and photo are sent as empty placeholders and ROLE is
        // always 0; only NICKNAME carries the contact's name.
        buf.append("<VERSION/><FN></FN><N><FAMILY/><GIVEN/><MIDDLE/></N>");
        buf.append("<ORG><ORGNAME></ORGNAME><ORGUNIT></ORGUNIT></ORG>");
        buf.append("<ROLE>0</ROLE>");
        buf.append("<NOTE></NOTE>");
        buf.append("<URL>www.ejiahe.com</URL>");
        buf.append("<TITLE></TITLE>");
        buf.append("<NICKNAME>" + StringUtils.escapeForXML(name) + "</NICKNAME>");
        buf.append("<PHOTO><TYPE/><BINVAL/></PHOTO>");

        Iterator<String> iterator = companyEmailList.iterator();
        while (iterator.hasNext()) {
            String companyEmail = iterator.next();
            // Every email entry is marked PREF, whether it came from the company list or the home
            // list.
            buf.append("<EMAIL><WORK/><INTERNET/><PREF/><USERID>"
                    + StringUtils.escapeForXML(companyEmail) + "</USERID></EMAIL>");
        }

        iterator = homeEmailList.iterator();
        while (iterator.hasNext()) {
            String homeEmail = iterator.next();
            buf.append("<EMAIL><HOME/><INTERNET/><PREF/><USERID>"
                    + StringUtils.escapeForXML(homeEmail) + "</USERID></EMAIL>");
        }

        iterator = workCellList.iterator();
        while (iterator.hasNext()) {
            String workCell = iterator.next();
            buf.append("<TEL><WORK/><CELL/><NUMBER>" + StringUtils.escapeForXML(workCell)
                    + "</NUMBER></TEL>");
        }

        iterator = workVoiceList.iterator();
        while (iterator.hasNext()) {
            String workVoice = iterator.next();
            buf.append("<TEL><WORK/><VOICE/><NUMBER>" + StringUtils.escapeForXML(workVoice)
                    + "</NUMBER></TEL>");
        }

        iterator = workPagerList.iterator();
        while (iterator.hasNext()) {
            String workPager = iterator.next();
            buf.append("<TEL><WORK/><PAGER/><NUMBER>" + StringUtils.escapeForXML(workPager)
                    + "</NUMBER></TEL>");
        }

        iterator = workFaxList.iterator();
        while (iterator.hasNext()) {
            String workFax = iterator.next();
            buf.append("<TEL><WORK/><FAX/><NUMBER>" + StringUtils.escapeForXML(workFax)
                    + "</NUMBER></TEL>");
        }

        iterator = homeCellList.iterator();
        while (iterator.hasNext()) {
            String homeCell = iterator.next();
            buf.append("<TEL><HOME/><CELL/><NUMBER>" + StringUtils.escapeForXML(homeCell)
                    + "</NUMBER></TEL>");
        }

        iterator = homeVoiceList.iterator();
        while (iterator.hasNext()) {
            String homeVoice = iterator.next();
            buf.append("<TEL><HOME/><VOICE/><NUMBER>" + StringUtils.escapeForXML(homeVoice)
                    + "</NUMBER></TEL>");
        }

        buf.append("<CATEGORIES>");
        buf.append("<KEYWORD>" + StringUtils.escapeForXML(pinyin) + "</KEYWORD>");
        buf.append("<KEYWORD>" + StringUtils.escapeForXML(shortPinyin) + "</KEYWORD>");
        buf.append("</CATEGORIES>");

        buf.append("</vCard>");
        buf.append("</externalContact>");

        return buf.toString();
    }
}
