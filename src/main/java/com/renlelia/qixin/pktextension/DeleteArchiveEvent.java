/*
 * Holds the archive entries carried by an incoming jeEvent in the jemessage namespace. It is a
 * Smack packet extension that is filled through addArchiveMessageList and read back through
 * getArchiveMessageList.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ArchiveMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * 同步群聊归档服务器消息的事件
 * <jeExtension  xmlns="http://ejiahe.com/eim/jemessage">
 * 		 <jeEvent> 
 * 		 	<delArchive>   
 * 				<archive id="" type="groupchat" delLocalFile="true" with=""></archive>  
 * 	   		</delArchive>  
 * 		 </jeEvent>
 * </jeExtension>
 */
public class DeleteArchiveEvent implements PacketExtension  {
    public static final String ELEMENT = "jeEvent";
    public static final String NAMESPACE = "http://ejiahe.com/eim/jemessage";
    /**
     * Created lazily by the first add, so it stays null for an event that has no archive entries.
     */
    private List<ArchiveMessage> mArchiveMessageList; 
    
    public void addArchiveMessageList(ArchiveMessage archiveMessage){
    	if(null == mArchiveMessageList){
    		mArchiveMessageList = new ArrayList<ArchiveMessage>();
    	}
    	
    	mArchiveMessageList.add(archiveMessage);
    }
    
    public List<ArchiveMessage> getArchiveMessageList(){
    	if(mArchiveMessageList == null) {
    		// An event with no entries yields an immutable empty list instead of null, so callers
    		// can iterate without a null check.
    		return Collections.emptyList();
    	}
        return mArchiveMessageList;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
    	return null;
    }
	
}
