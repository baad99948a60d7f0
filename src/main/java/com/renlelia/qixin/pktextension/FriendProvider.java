/*
 * Parses friend-related IQ payloads into request objects. parseIQ scans from the parser's current
 * event to the first apply, getFriends, getApplyList or delFriends start tag and creates the
 * matching IQ. It then hands the parser to a helper that reads user, friend, totalItems or
 * friendApply children up to that element's end tag. Scanning also stops at the jeExtension end
 * tag or the end of the document. The mType field records the branch, and the closing switch
 * returns the matching object.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.FriendApply;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FriendProvider implements IQProvider {
    private static final String TAG = FriendProvider.class.getSimpleName();
    
    /**
     * Branch codes internal to this class; they only steer the closing switch.
     */
    private final static int RS_IS_ADD_FRIEND   = 0;
    private final static int RS_IS_GET_FRIEND   = 1;
    private final static int RS_IS_GET_APPLY_LIST = 2;
    private final static int RS_IS_DELETE_FRIEND = 3;
    /**
     * Instance state: it starts at 0, the add-friend code, and keeps its last value between calls.
     */
    private int mType = 0;

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {

        final String TAG_APPLY = "apply";
        final String TAG_GETFRIENDS = "getFriends";
        final String TAG_GETAPPLYLIST = "getApplyList";
        final String TAG_DELETEFRIENDS = "delFriends";
        
        IQ result = null;
        
        AddFriendsRequest addFriendsRequest = null;
        GetFriendsRequest getFriendsRequest = null;
        GetFriendApplyList getFriendApplyList = null;
        DeleteFriendsRequest deleteFriendsRequest = null;
        
        // Starts with the current event rather than calling next, so a parser already on a known
        // start tag is matched at once.
        int eventType = parser.getEventType();
        while (true) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals(TAG_APPLY)) {
                    mType = RS_IS_ADD_FRIEND;
                    addFriendsRequest = new AddFriendsRequest();
                    result = addFriendsRequest;
                    
                    // Boolean.valueOf yields true only for the text true in any letter case; a
                    // missing attribute gives null and therefore false.
                    String isRetrunDetail = parser.getAttributeValue(null, "isReturnDetail"); //$NON-NLS-1$
                    addFriendsRequest.setReturnDetail(Boolean.valueOf(isRetrunDetail));
                    // Must run before break: the helper consumes the children and leaves the
                    // parser on </apply>.
                    processAddFriendsRequest(parser, addFriendsRequest);
                    
                    // Leaving here means parseIQ does not read on to the jeExtension end tag; the
                    // parser stays where the helper stopped.
                    break;
                } 
                else if (parser.getName().equals(TAG_GETFRIENDS)) {
                    mType = RS_IS_GET_FRIEND;
                    getFriendsRequest = new GetFriendsRequest();
                    result = getFriendsRequest;
                    processGetFriendsRequest(parser, getFriendsRequest);
                    break;
                }
                else if (parser.getName().equals(TAG_GETAPPLYLIST)) {
                    mType = RS_IS_GET_APPLY_LIST;
                    getFriendApplyList = new GetFriendApplyList();
                    result = getFriendApplyList;
                    processGetApplyList(parser, getFriendApplyList);
                    break;
                }
                else if (parser.getName().equals(TAG_DELETEFRIENDS)) {
                    mType = RS_IS_DELETE_FRIEND;
                    deleteFriendsRequest = new DeleteFriendsRequest();
                    result = deleteFriendsRequest;
                    processDeleteFriendsRequest(parser, deleteFriendsRequest);
                    break;
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                // Stops scanning when the wrapper closes without a recognized child.
                if (parser.getName().equals("jeExtension")) {
                    break;
                }
            }
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        
        // When no child matched, every local is null, so whichever case mType selects, including a
        // leftover code from an earlier call, the result is null.
        switch(mType)
        {
        case RS_IS_ADD_FRIEND:
            result = addFriendsRequest;
            break;
            
        case RS_IS_GET_FRIEND:
            result = getFriendsRequest;
            break;
            
        case RS_IS_GET_APPLY_LIST:
            result = getFriendApplyList;
            break;
            
        case RS_IS_DELETE_FRIEND:
            result = deleteFriendsRequest;
            break;

        default:
            result = null;
            break;
        }
        return result;
    }
    
    private void processAddFriendsRequest(XmlPullParser parser, AddFriendsRequest result) 
            throws XmlPullParserException, IOException 
    {
        final String TAG_END = "apply";
        final String TAG_IDENTITY = "user";
        
        // Starts with next so the <apply> start tag itself is skipped; the loop ends at </apply>
        // or at the end of the document.
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(TAG_IDENTITY)) {
                if (result.getReturnDetail()) {
                    // TODO.. 返回的更多详细的用户信息
                }
                // Takes the first attribute by position, whatever its name; each user element adds
                // one id in document order.
                String identity = parser.getAttributeValue(0);
                result.addUserId(identity);
            } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(TAG_END)) {
                break;
            }
            
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }
    

    private void processGetFriendsRequest(XmlPullParser parser, GetFriendsRequest getFriendsRequest) 
            throws XmlPullParserException, IOException 
    {
        // Ends at </items>, not at </getFriends>, so a getFriends reply is read only up to its
        // items element; without an items element the loop runs to the end of the document.
        final String TAG_END = "items";
        final String TAG_NUMBER = "totalItems";
        final String TAG_FRIENDID = "friend";
        
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(TAG_FRIENDID)) {
                // Each friend element contributes its first attribute as an id.
                String identity = parser.getAttributeValue(0);
                getFriendsRequest.addFriendId(identity);
            } 
            else if (eventType == XmlPullParser.START_TAG && parser.getName().equals(TAG_NUMBER))
            {
                // Only text directly after <totalItems> is parsed; an empty element produces an
                // end tag here and leaves the total untouched.
                if ((eventType = parser.next()) == XmlPullParser.TEXT) {
                    // Integer.valueOf throws NumberFormatException on text such as " 12" or "abc",
                    // and the exception leaves parseIQ uncaught.
                    getFriendsRequest.setTotalItems(Integer.valueOf(parser.getText()));
                    // step past the text to the end tag; the parsed total must not be overwritten
                    // by the event type
                    parser.next();
                }
            }
            else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(TAG_END)) {
                break;
            }
            
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }
    
    // 保存当前request相关参数，FriendApply:好友邀请相关参数类。添加到GetFriendApplyList列表中。
    private void processGetApplyList(XmlPullParser parser, GetFriendApplyList getApplyList) 
            throws XmlPullParserException, IOException 
    {
        // Stops at </getApplyList>; every friendApply element before it becomes one FriendApply,
        // in document order.
        final String TAG_END = "getApplyList";
            
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("friendApply")) {
                FriendApply friendApply = new FriendApply();
                
                String from = parser.getAttributeValue("", "from");
                String to = parser.getAttributeValue("", "to");
                // Status and time are kept as raw strings, with null when the attribute is absent.
                String applyStatus = parser.getAttributeValue("", "applyStatus");
                String modificationTime = parser.getAttributeValue("", "modificationTime");
                // A missing attribute, or any value other than true, becomes false.
                boolean isChecked = Boolean.valueOf(parser.getAttributeValue("", "isChecked"));
                friendApply.setFrom(from);
                friendApply.setTo(to);
                friendApply.setApplyStatus(applyStatus);
                friendApply.setModificationTime(modificationTime);
                friendApply.setIsChecked(isChecked);
                getApplyList.addFriendApplyList(friendApply);
            } 
            else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(TAG_END)) {
                break;
            }
            
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }
    
    private void processDeleteFriendsRequest(XmlPullParser parser, DeleteFriendsRequest result) 
            throws XmlPullParserException, IOException 
    {
        // Mirrors processAddFriendsRequest for delFriends: ids come from the first attribute of
        // each user element until </delFriends>.
        final String TAG_END = "delFriends";
        final String TAG_IDENTITY = "user";
        
        int eventType = parser.next();
        while (true) {
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(TAG_IDENTITY)) {
                if (result.getReturnDetail()) {
                    // TODO.. 返回的更多详细的用户信息
                }
                String identity = parser.getAttributeValue(0);
                result.addUserId(identity);
            } 
            else if (eventType == XmlPullParser.END_TAG && parser.getName().equals(TAG_END)) {
                break;
            }
            
            eventType = parser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }
}
