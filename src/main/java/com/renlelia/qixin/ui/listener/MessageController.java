package com.renlelia.qixin.ui.listener;

import android.os.Parcelable;

import com.renlelia.qixin.service.BaseMessage;
import com.renlelia.qixin.service.NonTextMessage;
import com.renlelia.qixin.service.OfflineFile;

/**
 * class MessageController
 * 
 */
public interface MessageController {
    /**
     * forward message
     * 
     * @param msg
     * @param mime
     */
    void forwardMessage(Parcelable msg, int mime);

    /**
     * cancel the sending file
     * 
     * @param id OfflineFile
     */
    void cancelFile(String id);

    /**
     * receive file
     * 
     * @param id OfflineFile
     */
    void recvFile(String id);

    /**
     * image:No resume receive mime file.
     * file:pause.
     * 
     * @param id
     */
    void pauseFile(String id);

   /**
    * cancel receive file
    * 
    * @param id
    */
    void cancelMimeFile(String id);

    /**
     * resume receive file
     * 
     * @param id
     */
    void resumeRecvFile(String id);

    /**
     * Takes the OfflineFile itself plus a mime value, unlike the id-based file methods above.
     */
    void resendFile(OfflineFile msg, int mime);

    void recvMimeFile(String id);

    /**
     * Takes a file information string rather than a file id.
     */
    void resumeRecvPauseFile(String fileInformation);

    void delOfflineFile(String fileId);

    void refuseofflineFile(OfflineFile msg);

    /**
     * resend nontext message
     * 
     * @param message NonTextMessage
     * @param mime
     */
    void resendNonTextMessage(NonTextMessage message, int mime);

    /**
     * delete message
     * 
     * @param message BaseMessage
     */
    void removeBaseage(BaseMessage message);

    /**
     * Takes an account, not a message id.
     */
    void delNonTextMessage(String account);

    /**
     * Takes an account, not a message id.
     */
    void delMessage(String account);

    /**
     * Method: Delete session message
     */
    void clearAllMessage();

    void resumeRecvMimeImage(String id);

    /**
     * Needs the mime value alongside the id, as resendFile does.
     */
    void resumeSendFile(String id, int mime);
    
    /**
     * Resends using the message body text alone.
     */
    void resendMessage(String body);
    
    /**
     * 设置新消息提醒的显示状态
     * true：可以显示
     * false:不显示
     * @param setVisible
     */
    void setNewMsgDropLayoutStatus(boolean setVisible);
}
