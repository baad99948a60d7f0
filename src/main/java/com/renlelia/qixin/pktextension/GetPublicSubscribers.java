/*
 * Requests the subscriber list of one public account, identified by its jid, and collects the
 * PublicSubscriber entries added to it. Only the jid goes into the request XML. The result list is
 * created lazily on the first add.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.PublicSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

/**
 * 公共账号跟之前的群组一样查询群成员
 */
public class GetPublicSubscribers extends IQ{

    private String jid = "";
    
    private List<PublicSubscriber> mSubscriberList;
    public void addPublicSubscribers(PublicSubscriber publicSubscriber){
        if(mSubscriberList == null){
            mSubscriberList = new ArrayList<PublicSubscriber>();
        }
        mSubscriberList.add(publicSubscriber);
    }
    public  List<PublicSubscriber> getPublicSubscribers(){
        // Until the first add this returns the shared immutable empty list, so callers can iterate
        // without a null check but must not add to it.
        return mSubscriberList == null ? Collections.<PublicSubscriber>emptyList() : mSubscriberList;
    }
    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
    @Override
    public String getChildElementXML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<jeExtension xmlns=\"http://ejiahe.com/eim/public\">");
            sb.append("<getSubscribers>");
                // jid defaults to empty, so if setJid is never called the element is sent as
                // jid="".
                sb.append("<publicAccount jid=\"" + jid + "\" />");
            sb.append("</getSubscribers>");
        sb.append("</jeExtension>");
        return sb.toString();
    }

}
