/*
 * Builds the IQ that asks the server to delete archived messages. Callers add ArchiveMessage
 * entries one at a time or in bulk, and getChildElementXML writes each one as an archive element
 * inside delArchive, under the jemessage namespace. A query of type RESULT serializes with no
 * child element at all.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.ArchiveMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class DeleteArchiveMessageQuery extends IQ {
    /**
     * Entries are written out in insertion order. Duplicates are kept, and each one produces its
     * own archive element.
     */
    private List<ArchiveMessage> mArchiveMessageList = new ArrayList<ArchiveMessage>();
    private String with;
    
    /**
     * 客户端删除离线消息时的请求方式
     * <iq type='set' id='remove1'>
     *         		<jeExtension  xmlns="http://ejiahe.com/eim/jemessage">
     *         		<delArchive>   
     *         		<archive id="17" type="groupchat"  delLocalFile="true" with="" />     
     * 				<archive id="" type="chat"  delLocalFile="true" with="" />
     * 		   </delArchive>  
     * 		</jeExtension>
     * </iq>
     */
    
    public void addArchiveMessageList(ArchiveMessage archiveMessage){
    	if(null == mArchiveMessageList){
    		mArchiveMessageList = new ArrayList<ArchiveMessage>();
    	}
    	
    	mArchiveMessageList.add(archiveMessage);
    }
    
    public void addArchiveMessageList(List<ArchiveMessage> archiveMessages){
    	if(null == mArchiveMessageList){
    		mArchiveMessageList = new ArrayList<ArchiveMessage>();
    	}
    	mArchiveMessageList.addAll(archiveMessages);
    }
    
    public void setWith(String with){
    	this.with = with;
    }
    
    
    public String getChildElementXML() {
    	StringBuilder buf = new StringBuilder();
        // A RESULT IQ carries no payload, so the builder stays empty and an empty string is
        // returned.
        if(getType().equals(Type.RESULT)) {
            // 结果类型不带子元素
        }
        else{
            buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/jemessage\">");
            buf.append("<delArchive>");
            
            for( ArchiveMessage archiveMessage:mArchiveMessageList){
            	/**
            	 * 非 message 类型附带 delLocalFile 属性
            	*/
            	if(archiveMessage.getType().equals("message")){
            		// The id and with values pass through String.valueOf before escaping, so
            		// values that are not strings are still written as attribute text.
            		buf.append("<archive id=\"" + StringUtils.escapeForXML(String.valueOf(archiveMessage.getId())) + "\" type=\""+StringUtils.escapeForXML(archiveMessage.getType()) +"\" with=\""+StringUtils.escapeForXML(String.valueOf(archiveMessage.getWith()))+"\" " +"/>" );
            	
            	}else
            	buf.append("<archive id=\"" + StringUtils.escapeForXML(String.valueOf(archiveMessage.getId())) + "\" type=\""+StringUtils.escapeForXML(String.valueOf(archiveMessage.getType())) +"\" delLocalFile=\""+ archiveMessage.isDelLocalFile()+"\" with=\""+StringUtils.escapeForXML(String.valueOf(archiveMessage.getWith()))+"\" "+"/>" );
            }
            
            buf.append("</delArchive></jeExtension>");
        }
        
        return buf.toString();
    }
}
