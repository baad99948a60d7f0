/*
 * Pages a server-side user search. The key, start index and maximum count go into the request XML.
 * Matches are stored back on the same object through addSearchContact, and the overall match count
 * through setTotalNumber. The start index and max number form a window, so a later page is
 * requested by raising the start index.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.SearchContact;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 查询明文联系人
 */
public class SearchFriendsRequest extends IQ{

    //用户输入的查询关键字
    private String mKey;
    public String getKey() {
        return mKey;
    }
    public void setKey(String key) {
        this.mKey = key;
    }
    /**
     * Created eagerly, so getSearchList never returns null; it stays empty until addSearchContact
     * is called.
     */
    private List<SearchContact> mSearchList = new ArrayList<SearchContact>();
    public List<SearchContact> getSearchList() {
        return mSearchList;
    }
    //查询起始位置
    private int mStartIndex;
    public int getStartIndex() {
        return mStartIndex;
    }
    public void setStartIndex(int startindex) {
        this.mStartIndex = startindex;
    }
    //最多返回的数目
    private int mMaxNumber;
    public int getMaxNumber() {
        return mMaxNumber;
    }
    public void setMaxNumber(int maxNumber) {
        this.mMaxNumber = maxNumber;
    }
    
    //返回符合条件的总数
    private int mTotalNumber;
    public int getTotalNumber() {
        return mTotalNumber;
    }
    public void setTotalNumber(int totalNumber) {
        this.mTotalNumber = totalNumber;
    }
    /**
     * Each call wraps the three strings in a new SearchContact and appends it, so the list keeps
     * insertion order and keeps duplicates.
     */
    public void addSearchContact(String name, String userId, String description){
        mSearchList.add(new SearchContact(name, userId, description));
    }
    @Override
    public String getChildElementXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<jeExtension xmlns=\"http://ejiahe.com/eim/utils\">");
            sb.append("<queryUserBaseInfo>");
                // Only the key is passed through escapeForXML because it is free user text; the
                // two ints are written as plain decimals.
                sb.append("<user key=\"" + StringUtils.escapeForXML(mKey) + "\" />");
                // Example: start 20 and max 10 give
                // <startIndex>20</startIndex><maxNumber>10</maxNumber>; an int that was never set
                // is written as 0.
                sb.append("<startIndex>" + mStartIndex + "</startIndex>");
                sb.append("<maxNumber>" + mMaxNumber + "</maxNumber>");
            sb.append("</queryUserBaseInfo>");
        sb.append("</jeExtension>");
        return sb.toString();
    }


}
