/*
 * Defines the cross-process contract for conference operations and carries each call over Android
 * Binder. A client gets an IConferenceManager from Stub.asInterface: in the service's own process
 * it receives the service object itself, otherwise a Proxy that writes the interface token and
 * arguments into a Parcel, sends them under a numbered transaction code, then reads back an
 * exception status and the result. On the service side, Stub.onTransact checks the token, reads
 * the arguments in the same order, calls the implementing subclass and writes the reply. Both
 * sides must agree on every code and on the exact order and encoding of each field, since nothing
 * in the parcel names them.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.renlelia.qixin.service.CallTimeLimit;
import com.renlelia.qixin.service.ConfMemberInfo;
import com.renlelia.qixin.service.Conference;
import com.renlelia.qixin.service.ConferenceProperty;
import com.renlelia.qixin.service.Participator;

import java.util.List;

/**
 * 多方会议操作
 */
public interface IConferenceManager extends IInterface {

    /**
     * 注册IConferenceListener监听器.
     */
    public void addConferenceListener(IConferenceListener listener) throws RemoteException;

    /**
     * The older name of addConferenceListener.
     */
    default void addListener(IConferenceListener listener) throws RemoteException {
        // Forwards to addConferenceListener and nothing more. It has no transaction code of its
        // own, so on a Proxy the call goes out as transaction 1, and an implementation that
        // overrides only addConferenceListener serves both entry points.
        addConferenceListener(listener);
    }

    /**
     * 删除已注册的IConferenceListener监听器.
     */
    public void removeConferenceListener(IConferenceListener listener) throws RemoteException;

    /**
     * 注册IConferenceOverListener监听器.
     */
    public void addConferenceOverListener(IConferenceOverListener listener) throws RemoteException;

    /**
     * 删除已注册的IConferenceOverListener监听器.
     */
    public void removeConferenceOverListener(IConferenceOverListener listener) throws RemoteException;

    /**
     * 注册IConferenceSavedListener监听器.
     */
    public void addConferenceSavedListener(IConferenceSavedListener listener) throws RemoteException;

    /**
     * 删除已注册的IConferenceSavedListener监听器.
     */
    public void removeConferenceSavedListener(IConferenceSavedListener listener) throws RemoteException;

    /**
     * 多方会议创建.
     *
     * @param conf 会议相关信息
     */
    public void makeConference(ConferenceProperty conf) throws RemoteException;

    /**
     * 删除数据库中的会议记录
     *
     * @param conf_serial 会议本地编号
     */
    public void deleteConference(long conf_serial) throws RemoteException;

    /**
     * 结束多方会议
     *
     * @param conference_sn 多方会议号
     */
    public boolean finishConference(String conference_sn) throws RemoteException;

    /**
     * 获取会议成员.
     *
     * @param conf_sn    会议号
     * @param sipAccount sip账号
     * @param type       类型
     * @return conferenceProperty
     */
    public ConferenceProperty getConfMembers(String conf_sn, String sipAccount, int type) throws RemoteException;

    /**
     * 多方会议禁言接口.
     *
     * @param memberId 成员编号
     * @param name     成员名称
     */
    public boolean disableSpeak(int memberId, String name) throws RemoteException;

    /**
     * 多方会议解除禁言接口.
     *
     * @param memberId 成员编号
     */
    public boolean enableSpeak(int memberId) throws RemoteException;

    /**
     * 高级多方会议控制接口.
     *
     * @param confCmd 控制命令
     */
    public boolean advancedConfCtrl(int confCmd) throws RemoteException;

    /**
     * 多方会议踢人接口.
     *
     * @param memberId 成员编号
     */
    public boolean confMemberHangUp(int memberId) throws RemoteException;

    /**
     * 多方会议加人接口.
     *
     * @param participator 加人参数
     */
    public boolean addCallMember(Participator participator) throws RemoteException;

    /**
     * 编辑多方会议成员接口.
     *
     * @param participator 编辑参数
     */
    public boolean editMemberCallNumber(Participator participator) throws RemoteException;

    /**
     * 多方会议删人接口.
     *
     * @param conf_id          会议号
     * @param list_participator 删人参数
     */
    public boolean delMemberNumber(String conf_id, List<Participator> list_participator) throws RemoteException;

    /**
     * 多方会议回拨接口.
     *
     * @param conf_sn     会议号
     * @param participator 回拨参数
     */
    public boolean callBack(String conf_sn, Participator participator) throws RemoteException;

    /**
     * 获取数据库中多方会议.
     *
     * @param account 账号
     */
    public List<Conference> getConferenceList(String account) throws RemoteException;

    /**
     * 保存多方会议.
     *
     * @param conf 会议相关信息
     */
    public void saveConference(ConferenceProperty conf) throws RemoteException;

    /**
     * 保存多方会议成员.
     */
    public void saveConferenceProperty(String conf_sn, String conf_account, String jidName, int isChairMan) throws RemoteException;

    /**
     * 将会议数据存储到数据库中.
     *
     * @param confs 会议相关列表
     */
    public void bulkInsertConferences(List<Conference> confs) throws RemoteException;

    /**
     * 获取结果消息.
     */
    public String getResultMessage() throws RemoteException;

    /**
     * 生成Message.
     */
    public void generateResultMessage(int type, String msg) throws RemoteException;

    /**
     * 网络状态改变通知状态.
     */
    public void notifyConnStateChanged(int conn_state) throws RemoteException;

    /**
     * Sent as transaction 26 carrying one string. writeString and readString carry null as well as
     * text, so a null argument reaches the implementation as null, and the matching getter,
     * transaction 28, may likewise hand null back to a remote caller.
     */
    public void setConfSN(String conn_sn) throws RemoteException;

    /**
     * Transaction 27, read back through getReJoinConfSN, transaction 29. Like the other string
     * setters here, the value crosses as a single writeString with nothing else after the
     * interface token.
     */
    public void setReJoinConfSN(String confSN) throws RemoteException;

    /**
     * Takes no arguments beyond the interface token; the reply holds the exception status followed
     * by one string, which the Proxy returns as it was read.
     */
    public String getConfSN() throws RemoteException;

    public String getReJoinConfSN() throws RemoteException;

    /**
     * Transactions 30 and 31 form a string setter and getter pair; the Proxy sends the value, and
     * the Stub writes whatever the implementation returns after the no-exception marker.
     */
    public void setConfId(String confId) throws RemoteException;

    public String getConfId() throws RemoteException;

    /**
     * The version travels as a plain int in both directions, transactions 32 and 33, so the whole
     * int range, zero and negatives included, passes unchanged.
     */
    public void setVersion(int version) throws RemoteException;

    public int getVersion() throws RemoteException;

    /**
     * 通知已注册的IConferenceSavedListener监听器.
     */
    public void fireConferenceSavedListener() throws RemoteException;

    /**
     * Returned as a typed list. Across processes the Proxy rebuilds new ConfMemberInfo objects
     * from the reply, so changing the returned list or its items does not touch the service's
     * copy; a caller in the same process instead receives whatever list the implementation hands
     * back.
     */
    public List<ConfMemberInfo> getMembersList() throws RemoteException;

    /**
     * A null list from the implementation is written by writeTypedList as count -1 and reaches a
     * remote caller as null rather than as an empty list, so callers should handle both outcomes.
     */
    public List<Conference> getConfList() throws RemoteException;

    /**
     * 创建会议头像.
     *
     * @param list 参会者列表
     */
    public String createConfAvatar(List<ConfMemberInfo> list) throws RemoteException;

    /**
     * 移除某个成员
     *
     * @param phoneNum 要移除成员的号码
     * @return boolean
     */
    public boolean removeMember(String phoneNum) throws RemoteException;

    /**
     * 判断是否已包含该jid的成员
     */
    public boolean containsMemberByJid(String jid) throws RemoteException;

    /**
     * Transaction 40 sends one string and returns the answer as an int that the Proxy reads as
     * true for any nonzero value.
     */
    public boolean containsMemberByPhoneNum(String phone) throws RemoteException;

    /**
     * The phone list travels with writeStringList and createStringArrayList, which keep order,
     * duplicates and null entries; a null list reaches the implementation as null.
     */
    public boolean containsAllMember(List<String> phones) throws RemoteException;

    /**
     * Routed through its own code, 42, separate from containsMemberByJid at 39, so an
     * implementation may answer the two differently; the transport for both is one string in and
     * one int-encoded boolean out.
     */
    public boolean containJid(String jid) throws RemoteException;

    /**
     * A null result goes back as a lone 0 marker and becomes null in the Proxy, so remote callers
     * must be ready for null when no member is found.
     */
    public ConfMemberInfo getSpecificMemberByJid(String jid) throws RemoteException;

    /**
     * Same encoding as getSpecificMemberByJid, keyed by a phone string and sent as transaction 44.
     */
    public ConfMemberInfo getSpecificMember(String phone) throws RemoteException;

    /**
     * No arguments and no result: the reply carries only the exception status, yet the caller
     * still blocks until the implementation returns, because the Proxy makes a two-way call.
     */
    public void clearMembersList() throws RemoteException;

    /**
     * Transactions 46 and 47 pair a getter and a setter for a single string, with the same null
     * handling as the other string values in this interface.
     */
    public String getQueryConfSN() throws RemoteException;

    public void setQueryConfSN(String conf_sn) throws RemoteException;

    /**
     * Declared with a raw List. It crosses processes through writeList and readArrayList, so each
     * element must be a type Parcel can write generically, such as a String, a boxed primitive or
     * a Parcelable.
     */
    public List getModifyNameList() throws RemoteException;

    public void clearModifyNameList() throws RemoteException;

    /**
     * Both all-member mute operations take no arguments and report their outcome as an int-encoded
     * boolean, under codes 50 and 51.
     */
    public boolean allMembersMute() throws RemoteException;

    public boolean relieveAllMembersMute() throws RemoteException;

    /**
     * The CallTimeLimit result is nullable: a 0 marker in the reply means null, while a 1 means a
     * parcelled object follows and CallTimeLimit.CREATOR rebuilds it in the caller.
     */
    public CallTimeLimit checkAvailMinute() throws RemoteException;

    /**
     * Carries the highest transaction code, 53; a local serial goes out as a string and the answer
     * comes back as an int-encoded boolean.
     */
    public boolean isLocalConfSerialExit(String localConfSerial) throws RemoteException;

    /**
     * Service-side base class: a subclass supplies every interface method, and this class turns
     * incoming Binder transactions into calls on them. Being a Binder, an instance can be handed
     * out, for example from a bound service's onBind, and other processes then reach it through
     * Proxy.
     */
    public static abstract class Stub extends Binder implements IConferenceManager {
        /**
         * Interface token written first into every request and checked by enforceInterface; it is
         * also the key under which the constructor registers this object for queryLocalInterface.
         * If it differs between the two sides, every call fails the token check with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IConferenceManager";

        /**
         * Transaction codes shared by Stub and Proxy. They start at 1, the value of
         * IBinder.FIRST_CALL_TRANSACTION, and each must be the same number on both ends; adding a
         * method with a new, higher code keeps existing calls matched, while renumbering would
         * make one side run a different method than the other asked for.
         */
        static final int TRANSACTION_addConferenceListener = 1;
        static final int TRANSACTION_removeConferenceListener = 2;
        static final int TRANSACTION_addConferenceOverListener = 3;
        static final int TRANSACTION_removeConferenceOverListener = 4;
        static final int TRANSACTION_addConferenceSavedListener = 5;
        static final int TRANSACTION_removeConferenceSavedListener = 6;
        static final int TRANSACTION_makeConference = 7;
        static final int TRANSACTION_deleteConference = 8;
        static final int TRANSACTION_finishConference = 9;
        static final int TRANSACTION_getConfMembers = 10;
        static final int TRANSACTION_disableSpeak = 11;
        static final int TRANSACTION_enableSpeak = 12;
        static final int TRANSACTION_advancedConfCtrl = 13;
        static final int TRANSACTION_confMemberHangUp = 14;
        static final int TRANSACTION_addCallMember = 15;
        static final int TRANSACTION_editMemberCallNumber = 16;
        static final int TRANSACTION_delMemberNumber = 17;
        static final int TRANSACTION_callBack = 18;
        static final int TRANSACTION_getConferenceList = 19;
        static final int TRANSACTION_saveConference = 20;
        static final int TRANSACTION_saveConferenceProperty = 21;
        static final int TRANSACTION_bulkInsertConferences = 22;
        static final int TRANSACTION_getResultMessage = 23;
        static final int TRANSACTION_generateResultMessage = 24;
        static final int TRANSACTION_notifyConnStateChanged = 25;
        static final int TRANSACTION_setConfSN = 26;
        static final int TRANSACTION_setReJoinConfSN = 27;
        static final int TRANSACTION_getConfSN = 28;
        static final int TRANSACTION_getReJoinConfSN = 29;
        static final int TRANSACTION_setConfId = 30;
        static final int TRANSACTION_getConfId = 31;
        static final int TRANSACTION_setVersion = 32;
        static final int TRANSACTION_getVersion = 33;
        static final int TRANSACTION_fireConferenceSavedListener = 34;
        static final int TRANSACTION_getMembersList = 35;
        static final int TRANSACTION_getConfList = 36;
        static final int TRANSACTION_createConfAvatar = 37;
        static final int TRANSACTION_removeMember = 38;
        static final int TRANSACTION_containsMemberByJid = 39;
        static final int TRANSACTION_containsMemberByPhoneNum = 40;
        static final int TRANSACTION_containsAllMember = 41;
        static final int TRANSACTION_containJid = 42;
        static final int TRANSACTION_getSpecificMemberByJid = 43;
        static final int TRANSACTION_getSpecificMember = 44;
        static final int TRANSACTION_clearMembersList = 45;
        static final int TRANSACTION_getQueryConfSN = 46;
        static final int TRANSACTION_setQueryConfSN = 47;
        static final int TRANSACTION_getModifyNameList = 48;
        static final int TRANSACTION_clearModifyNameList = 49;
        static final int TRANSACTION_allMembersMute = 50;
        static final int TRANSACTION_relieveAllMembersMute = 51;
        static final int TRANSACTION_checkAvailMinute = 52;
        /**
         * The last code in use; onTransact has one case for each value from 1 to 53 plus one for
         * INTERFACE_TRANSACTION.
         */
        static final int TRANSACTION_isLocalConfSerialExit = 53;


        /**
         * attachInterface records this object and DESCRIPTOR on the Binder, which is what lets
         * queryLocalInterface return the object itself and lets asInterface skip the Proxy for
         * callers in the same process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a Binder reference into an IConferenceManager. A null reference gives null. When
         * the service runs in the caller's process the reference is the Stub itself and is
         * returned directly, so calls are plain method calls with no parceling; for a remote
         * reference queryLocalInterface yields null and a new Proxy wraps it.
         */
        public static IConferenceManager asInterface(IBinder obj) {
            if (obj == null)
                return null;

            // A local interface registered under this descriptor is used only if it really
            // implements IConferenceManager; otherwise the reference is wrapped in a Proxy like
            // any remote one.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IConferenceManager))
                return (IConferenceManager) iin;

            return new IConferenceManager.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own Binder, so writing it with writeStrongBinder sends this very
            // object's reference to the receiver.
            return this;
        }

        /**
         * Runs on a Binder thread of the service process for each incoming call. Each of the 53
         * call cases checks the token, reads arguments in exactly the order the matching Proxy
         * method wrote them, calls the implementation, then writes the no-exception marker before
         * any result, so that the Proxy's readException reads it first. Returning true tells the
         * Binder the code was handled.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a request for the interface descriptor, such as getInterfaceDescriptor
                // on a remote reference; this case replies with the token without checking one in
                // the request.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_addConferenceListener:
                    // enforceInterface reads the token the Proxy wrote first and throws
                    // SecurityException if it is not DESCRIPTOR, so a parcel meant for another
                    // interface is rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's listener arrives as a Binder reference and is converted back
                    // into an IConferenceListener, through which the implementation can later call
                    // into the registering process.
                    IConferenceListener listener = IConferenceListener.Stub.asInterface(data.readStrongBinder());
                    this.addConferenceListener(listener);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_removeConferenceListener:
                    data.enforceInterface(DESCRIPTOR);
                    // listener was declared in the previous case; a local declared inside a switch
                    // is in scope for the whole switch block, so later cases reuse it and must
                    // assign it before use, as this one does. The same holds for listener1,
                    // listener2 and participator further down.
                    listener = IConferenceListener.Stub.asInterface(data.readStrongBinder());
                    this.removeConferenceListener(listener);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_addConferenceOverListener:
                    data.enforceInterface(DESCRIPTOR);
                    IConferenceOverListener listener1 = IConferenceOverListener.Stub.asInterface(data.readStrongBinder());
                    this.addConferenceOverListener(listener1);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_removeConferenceOverListener:
                    data.enforceInterface(DESCRIPTOR);
                    listener1 = IConferenceOverListener.Stub.asInterface(data.readStrongBinder());
                    this.removeConferenceOverListener(listener1);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_addConferenceSavedListener:
                    data.enforceInterface(DESCRIPTOR);
                    IConferenceSavedListener listener2 = IConferenceSavedListener.Stub.asInterface(data.readStrongBinder());
                    this.addConferenceSavedListener(listener2);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_removeConferenceSavedListener:
                    data.enforceInterface(DESCRIPTOR);
                    listener2 = IConferenceSavedListener.Stub.asInterface(data.readStrongBinder());
                    this.removeConferenceSavedListener(listener2);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_makeConference:
                    data.enforceInterface(DESCRIPTOR);
                    ConferenceProperty conferenceProperty;
                    // A leading int marks presence: 0 means the Proxy sent null and no object
                    // bytes follow, while any other value means ConferenceProperty.CREATOR must
                    // rebuild a new instance from the bytes that come next.
                    if (0 != data.readInt())
                        conferenceProperty = ConferenceProperty.CREATOR.createFromParcel(data);
                    else
                        conferenceProperty = null;
                    this.makeConference(conferenceProperty);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_deleteConference:
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a 64-bit long to match the Proxy's writeLong; both sides must use
                    // the same width or the serial is misread.
                    long serial = data.readLong();
                    this.deleteConference(serial);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_finishConference:
                    data.enforceInterface(DESCRIPTOR);
                    String sn = data.readString();
                    boolean rst = this.finishConference(sn);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; the Proxy turns any
                    // nonzero value back into true.
                    reply.writeInt(rst ? 1 : 0);
                    return true;

                case TRANSACTION_getConfMembers:
                    data.enforceInterface(DESCRIPTOR);
                    String conf_sn = data.readString();
                    String confAccount = data.readString();
                    int type = data.readInt();
                    ConferenceProperty confProperty = this.getConfMembers(conf_sn, confAccount, type);
                    reply.writeNoException();
                    // A nullable result uses the same marker as a nullable argument: 0 alone for
                    // null, or 1 followed by the object. PARCELABLE_WRITE_RETURN_VALUE tells
                    // writeToParcel the object is being returned, which some Parcelable types use
                    // to release resources once written.
                    if (null != confProperty) {
                        reply.writeInt(1);
                        confProperty.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);
                    return true;

                case TRANSACTION_disableSpeak:
                    data.enforceInterface(DESCRIPTOR);
                    // The member number is read before the name because the disableSpeak Proxy
                    // writes the int first; the two reads must stay in that order.
                    int memberId = data.readInt();
                    String name = data.readString();
                    boolean res = this.disableSpeak(memberId, name);
                    reply.writeNoException();
                    reply.writeInt(res ? 1 : 0);
                    return true;

                case TRANSACTION_enableSpeak:
                    data.enforceInterface(DESCRIPTOR);
                    int confId = data.readInt();
                    boolean ret = this.enableSpeak(confId);
                    reply.writeNoException();
                    reply.writeInt(ret ? 1 : 0);
                    return true;

                case TRANSACTION_advancedConfCtrl:
                    data.enforceInterface(DESCRIPTOR);
                    int confCmd = data.readInt();
                    boolean val = this.advancedConfCtrl(confCmd);
                    reply.writeNoException();
                    reply.writeInt(val ? 1 : 0);
                    return true;

                case TRANSACTION_confMemberHangUp:
                    data.enforceInterface(DESCRIPTOR);
                    int id = data.readInt();
                    boolean flag = this.confMemberHangUp(id);
                    reply.writeNoException();
                    reply.writeInt(flag ? 1 : 0);
                    return true;

                case TRANSACTION_addCallMember:
                    data.enforceInterface(DESCRIPTOR);
                    Participator participator;
                    if (0 != data.readInt())
                        participator = Participator.CREATOR.createFromParcel(data);
                    else
                        participator = null;
                    boolean bool = this.addCallMember(participator);
                    reply.writeNoException();
                    reply.writeInt(bool ? 1 : 0);
                    return true;

                case TRANSACTION_editMemberCallNumber:
                    data.enforceInterface(DESCRIPTOR);
                    // No new declaration here: participator from the addCallMember case is
                    // reassigned from this call's own presence marker before use.
                    if (0 != data.readInt())
                        participator = Participator.CREATOR.createFromParcel(data);
                    else
                        participator = null;
                    boolean resu = this.editMemberCallNumber(participator);
                    reply.writeNoException();
                    reply.writeInt(resu ? 1 : 0);
                    return true;

                case TRANSACTION_delMemberNumber:
                    data.enforceInterface(DESCRIPTOR);
                    String conferenceId = data.readString();
                    // createTypedArrayList reads the element count written by writeTypedList and
                    // rebuilds each Participator from its own presence marker; a count of -1, sent
                    // for a null list, yields null, and a count of 0 yields an empty list.
                    List<Participator> participators = data.createTypedArrayList(Participator.CREATOR);
                    boolean has = this.delMemberNumber(conferenceId, participators);
                    reply.writeNoException();
                    reply.writeInt(has ? 1 : 0);
                    return true;

                case TRANSACTION_callBack:
                    data.enforceInterface(DESCRIPTOR);
                    // The conference number is read before the presence marker because the
                    // callBack Proxy writes the string first; swapping the reads would
                    // misinterpret both values.
                    String conf_id1 = data.readString();
                    if (0 != data.readInt())
                        participator = Participator.CREATOR.createFromParcel(data);
                    else
                        participator = null;
                    boolean f = this.callBack(conf_id1, participator);
                    reply.writeNoException();
                    reply.writeInt(f ? 1 : 0);
                    return true;

                case TRANSACTION_getConferenceList:
                    data.enforceInterface(DESCRIPTOR);
                    String str = data.readString();
                    List<Conference> conferences = this.getConferenceList(str);
                    reply.writeNoException();
                    // writeTypedList writes the count, then each element preceded by its own
                    // marker, so null entries survive the trip; a null list is written as count -1
                    // and reaches the Proxy as null.
                    reply.writeTypedList(conferences);
                    return true;

                case TRANSACTION_saveConference:
                    data.enforceInterface(DESCRIPTOR);
                    ConferenceProperty savedConferenceProperty;
                    if (0 != data.readInt())
                        savedConferenceProperty = ConferenceProperty.CREATOR.createFromParcel(data);
                    else
                        savedConferenceProperty = null;
                    this.saveConference(savedConferenceProperty);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_saveConferenceProperty:
                    data.enforceInterface(DESCRIPTOR);
                    // Three strings then one int, in the order the saveConferenceProperty Proxy
                    // writes them; the implementation receives them as conf_sn, conf_account,
                    // jidName and isChairMan.
                    String confSerial = data.readString();
                    String moderatorJid = data.readString();
                    String jidNames = data.readString();
                    int moderator = data.readInt();
                    this.saveConferenceProperty(confSerial, moderatorJid, jidNames, moderator);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_bulkInsertConferences:
                    data.enforceInterface(DESCRIPTOR);
                    // The whole list is read in one step because every Conference was flattened
                    // into this single transaction; a list too large for the Binder transaction
                    // buffer makes the caller's transact fail instead.
                    List<Conference> conferenceList = data.createTypedArrayList(Conference.CREATOR);
                    this.bulkInsertConferences(conferenceList);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getResultMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // No argument is read; after the token check, the string result follows the
                    // no-exception marker.
                    String message = this.getResultMessage();
                    reply.writeNoException();
                    reply.writeString(message);
                    return true;

                case TRANSACTION_generateResultMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is read before the string, matching the generateResultMessage Proxy,
                    // which writes the number and then the message.
                    int tye = data.readInt();
                    String me = data.readString();
                    this.generateResultMessage(tye, me);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_notifyConnStateChanged:
                    data.enforceInterface(DESCRIPTOR);
                    int state = data.readInt();
                    this.notifyConnStateChanged(state);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setConfSN:
                    data.enforceInterface(DESCRIPTOR);
                    // The string setters from here on each read one string and write nothing after
                    // the no-exception marker, so their Proxy methods only call readException on
                    // the reply.
                    String s = data.readString();
                    this.setConfSN(s);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_setReJoinConfSN:
                    data.enforceInterface(DESCRIPTOR);
                    String s1 = data.readString();
                    this.setReJoinConfSN(s1);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getConfSN:
                    data.enforceInterface(DESCRIPTOR);
                    String sn1 = this.getConfSN();
                    reply.writeNoException();
                    reply.writeString(sn1);
                    return true;

                case TRANSACTION_getReJoinConfSN:
                    data.enforceInterface(DESCRIPTOR);
                    String sn2 = this.getReJoinConfSN();
                    reply.writeNoException();
                    reply.writeString(sn2);
                    return true;

                case TRANSACTION_setConfId:
                    data.enforceInterface(DESCRIPTOR);
                    String confid = data.readString();
                    this.setConfId(confid);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getConfId:
                    data.enforceInterface(DESCRIPTOR);
                    String id1 = this.getConfId();
                    reply.writeNoException();
                    reply.writeString(id1);
                    return true;

                case TRANSACTION_setVersion:
                    data.enforceInterface(DESCRIPTOR);
                    int version = data.readInt();
                    this.setVersion(version);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getVersion:
                    data.enforceInterface(DESCRIPTOR);
                    // An int result needs no presence marker, unlike the object results, because
                    // an int cannot be null.
                    int v = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(v);
                    return true;

                case TRANSACTION_fireConferenceSavedListener:
                    data.enforceInterface(DESCRIPTOR);
                    // No arguments and no result; the reply holds only the exception status, yet
                    // the remote caller's transact still waits until this call returns.
                    this.fireConferenceSavedListener();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getMembersList:
                    data.enforceInterface(DESCRIPTOR);
                    List<ConfMemberInfo> members = this.getMembersList();
                    reply.writeNoException();
                    reply.writeTypedList(members);
                    return true;

                case TRANSACTION_getConfList:
                    data.enforceInterface(DESCRIPTOR);
                    List<Conference> conferences1 = this.getConfList();
                    reply.writeNoException();
                    reply.writeTypedList(conferences1);
                    return true;

                case TRANSACTION_createConfAvatar:
                    data.enforceInterface(DESCRIPTOR);
                    // Members arrive as a freshly built typed list, so changes the implementation
                    // makes to that list or its items do not reach a remote caller's objects.
                    List<ConfMemberInfo> membersInfo = data.createTypedArrayList(ConfMemberInfo.CREATOR);
                    String avatarPath = this.createConfAvatar(membersInfo);
                    reply.writeNoException();
                    reply.writeString(avatarPath);
                    return true;

                case TRANSACTION_removeMember:
                    data.enforceInterface(DESCRIPTOR);
                    String phone = data.readString();
                    boolean firsts = this.removeMember(phone);
                    reply.writeNoException();
                    reply.writeInt(firsts ? 1 : 0);
                    return true;

                case TRANSACTION_containsMemberByJid:
                    data.enforceInterface(DESCRIPTOR);
                    String jidName1 = data.readString();
                    boolean havember = this.containsMemberByJid(jidName1);
                    reply.writeNoException();
                    reply.writeInt(havember ? 1 : 0);
                    return true;

                case TRANSACTION_containsMemberByPhoneNum:
                    data.enforceInterface(DESCRIPTOR);
                    String phoneNumber = data.readString();
                    boolean phoness = this.containsMemberByPhoneNum(phoneNumber);
                    reply.writeNoException();
                    reply.writeInt(phoness ? 1 : 0);
                    return true;


                case TRANSACTION_containsAllMember:
                    data.enforceInterface(DESCRIPTOR);
                    // createStringArrayList pairs with the Proxy's writeStringList and returns
                    // null when a null list was sent.
                    List<String> phones = data.createStringArrayList();
                    boolean waspeople = this.containsAllMember(phones);
                    reply.writeNoException();
                    reply.writeInt(waspeople ? 1 : 0);
                    return true;

                case TRANSACTION_containJid:
                    data.enforceInterface(DESCRIPTOR);
                    String jid = data.readString();
                    boolean wasjid = this.containJid(jid);
                    reply.writeNoException();
                    reply.writeInt(wasjid ? 1 : 0);
                    return true;

                case TRANSACTION_getSpecificMemberByJid:
                    data.enforceInterface(DESCRIPTOR);
                    String jidName = data.readString();
                    ConfMemberInfo info = this.getSpecificMemberByJid(jidName);
                    reply.writeNoException();
                    if (null != info) {
                        reply.writeInt(1);
                        info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);
                    return true;

                case TRANSACTION_getSpecificMember:
                    data.enforceInterface(DESCRIPTOR);
                    String phoneNumbe = data.readString();
                    ConfMemberInfo info1 = this.getSpecificMember(phoneNumbe);
                    reply.writeNoException();
                    if (null != info1) {
                        reply.writeInt(1);
                        info1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);
                    return true;

                case TRANSACTION_clearMembersList:
                    data.enforceInterface(DESCRIPTOR);
                    clearMembersList();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getQueryConfSN:
                    data.enforceInterface(DESCRIPTOR);
                    String confSN = this.getQueryConfSN();
                    reply.writeNoException();
                    reply.writeString(confSN);
                    return true;

                case TRANSACTION_setQueryConfSN:
                    data.enforceInterface(DESCRIPTOR);
                    String confsn = data.readString();
                    this.setQueryConfSN(confsn);
                    reply.writeNoException();
                    return true;

                case TRANSACTION_getModifyNameList:
                    data.enforceInterface(DESCRIPTOR);
                    // writeList sends each element with writeValue, which throws a
                    // RuntimeException for a type it cannot write, so the list the implementation
                    // returns must hold only such writable values; a null list is written as -1
                    // and read back as null.
                    List list = this.getModifyNameList();
                    reply.writeNoException();
                    reply.writeList(list);
                    return true;

                case TRANSACTION_clearModifyNameList:
                    data.enforceInterface(DESCRIPTOR);
                    this.clearModifyNameList();
                    reply.writeNoException();
                    return true;

                case TRANSACTION_allMembersMute:
                    data.enforceInterface(DESCRIPTOR);
                    boolean values = this.allMembersMute();
                    reply.writeNoException();
                    reply.writeInt(values ? 1 : 0);
                    return true;

                case TRANSACTION_relieveAllMembersMute:
                    data.enforceInterface(DESCRIPTOR);
                    boolean wasrelieve = this.relieveAllMembersMute();
                    reply.writeNoException();
                    reply.writeInt(wasrelieve ? 1 : 0);
                    return true;

                case TRANSACTION_checkAvailMinute:
                    data.enforceInterface(DESCRIPTOR);
                    CallTimeLimit callTimeLimit = this.checkAvailMinute();
                    reply.writeNoException();
                    // A null result becomes a lone 0 marker; the Proxy tests that marker before
                    // asking CallTimeLimit.CREATOR to read anything.
                    if (null != callTimeLimit) {
                        reply.writeInt(1);
                        callTimeLimit.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                        reply.writeInt(0);
                    return true;

                case TRANSACTION_isLocalConfSerialExit:
                    data.enforceInterface(DESCRIPTOR);
                    String serialConf = data.readString();
                    boolean isOccupy = this.isLocalConfSerialExit(serialConf);
                    reply.writeNoException();
                    reply.writeInt(isOccupy ? 1 : 0);
                    return true;
            }
            // Codes not matched above, such as dump requests, go to Binder's own handling, which
            // returns false for a code it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used when the service lives in another process: each method packs its
         * arguments into a pooled Parcel, makes a blocking transact with flags 0, and unpacks the
         * reply. It holds no state besides the remote reference, so any number of Proxy objects
         * may wrap the same IBinder.
         */
        private static class Proxy implements IConferenceManager {
            /**
             * The remote Binder every call is sent through; if the service process has died,
             * transact throws DeadObjectException, which is a RemoteException.
             */
            private IBinder mRemote;

            /**
             * Created by asInterface for a reference that has no local object registered under
             * DESCRIPTOR.
             */
            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped reference rather than this Proxy, so passing this object
                // along with writeStrongBinder forwards the service's Binder, and comparisons
                // between proxies should compare asBinder() results.
                return mRemote;
            }

            /**
             * Not part of IConferenceManager; it reports the token locally without any
             * transaction.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void addConferenceListener(IConferenceListener listener) throws RemoteException {
                // Parcels come from a pool through obtain and return to it through recycle in the
                // finally block, so they go back even when transact or readException throws; a
                // recycled Parcel must not be used again.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be the first thing written, because the Stub's
                    // enforceInterface reads it before any argument.
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null Binder reference; otherwise the listener's
                    // Binder goes across, giving the service a way to call back into this process.
                    data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    // Flags 0 make this a two-way call: the thread blocks until the service's
                    // onTransact returns and the reply parcel is filled.
                    mRemote.transact(Stub.TRANSACTION_addConferenceListener, data, reply, 0);
                    // Reads the status the Stub wrote with writeNoException; if the service side
                    // recorded an exception instead, it is rethrown here in the caller's thread
                    // before any result is read.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeConferenceListener(IConferenceListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeConferenceListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addConferenceOverListener(IConferenceOverListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addConferenceOverListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeConferenceOverListener(IConferenceOverListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeConferenceOverListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addConferenceSavedListener(IConferenceSavedListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_addConferenceSavedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void removeConferenceSavedListener(IConferenceSavedListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((null != listener) ? listener.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_removeConferenceSavedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void makeConference(ConferenceProperty cp) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker the Stub tests: 1 followed by the object's
                    // fields, or a lone 0 for null. writeToParcel gets flags 0 because this object
                    // is an argument, not a return value.
                    if (null != cp) {
                        data.writeInt(1);
                        cp.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    mRemote.transact(Stub.TRANSACTION_makeConference, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void deleteConference(long id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Written with writeLong so the full 64-bit serial arrives intact at the
                    // Stub's readLong.
                    data.writeLong(id);
                    mRemote.transact(Stub.TRANSACTION_deleteConference, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean finishConference(String sn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sn);
                    mRemote.transact(Stub.TRANSACTION_finishConference, data, reply, 0);
                    reply.readException();
                    // Evaluated before the finally block recycles the reply, so the int is read
                    // while the Parcel is still valid.
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ConferenceProperty getConfMembers(String sn, String account, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sn);
                    data.writeString(account);
                    // The three values go out in the order the Stub reads them: conference number,
                    // account, then type.
                    data.writeInt(type);
                    mRemote.transact(Stub.TRANSACTION_getConfMembers, data, reply, 0);
                    reply.readException();
                    ConferenceProperty confProperty;
                    // Mirrors the Stub's null handling: 0 means no ConferenceProperty was
                    // returned, anything else means a parcelled one follows.
                    if (0 != reply.readInt())
                        confProperty = ConferenceProperty.CREATOR.createFromParcel(reply);
                    else
                        confProperty = null;
                    return confProperty;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean disableSpeak(int memberId, String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(memberId);
                    data.writeString(name);
                    mRemote.transact(Stub.TRANSACTION_disableSpeak, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean enableSpeak(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_enableSpeak, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean advancedConfCtrl(int cmd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(cmd);
                    mRemote.transact(Stub.TRANSACTION_advancedConfCtrl, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean confMemberHangUp(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_confMemberHangUp, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean addCallMember(Participator part) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != part) {
                        data.writeInt(1);
                        part.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_addCallMember, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean editMemberCallNumber(Participator part) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != part) {
                        data.writeInt(1);
                        part.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    mRemote.transact(Stub.TRANSACTION_editMemberCallNumber, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean delMemberNumber(String id, List<Participator> parts) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    // writeTypedList writes the count and then each Participator with its own
                    // marker; a null list goes out as -1 and reaches the implementation as null.
                    data.writeTypedList(parts);
                    mRemote.transact(Stub.TRANSACTION_delMemberNumber, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean callBack(String id, Participator part) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(id);
                    // The string must precede the presence marker, since the Stub's callBack case
                    // reads them in that order.
                    if (null != part) {
                        data.writeInt(1);
                        part.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    mRemote.transact(Stub.TRANSACTION_callBack, data, reply, 0);
                    reply.readException();
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Conference> getConferenceList(String senderJid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(senderJid);
                    mRemote.transact(Stub.TRANSACTION_getConferenceList, data, reply, 0);
                    reply.readException();
                    // Builds a new list of Conference objects from the reply; count -1 from a null
                    // list gives null, so callers should check before iterating.
                    return reply.createTypedArrayList(Conference.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void saveConference(ConferenceProperty confer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (null != confer) {
                        data.writeInt(1);
                        confer.writeToParcel(data, 0);
                    } else
                        data.writeInt(0);
                    mRemote.transact(Stub.TRANSACTION_saveConference, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void saveConferenceProperty(String cSerial, String moderator, String userName, int ischairMan) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cSerial);
                    data.writeString(moderator);
                    data.writeString(userName);
                    data.writeInt(ischairMan);
                    mRemote.transact(Stub.TRANSACTION_saveConferenceProperty, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void bulkInsertConferences(List<Conference> confers) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Uses the fully qualified IConferenceManager.Stub names; they refer to the
                    // same constants that earlier methods reach through the shorter Stub prefix.
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeTypedList(confers);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_bulkInsertConferences, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getResultMessage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getResultMessage, data, reply, 0);
                    reply.readException();
                    String rst = reply.readString();
                    return rst;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void generateResultMessage(int res, String Msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    // The number goes first and the message second, the order in which the Stub
                    // reads them before calling generateResultMessage.
                    data.writeInt(res);
                    data.writeString(Msg);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_generateResultMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyConnStateChanged(int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeInt(val);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_notifyConnStateChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setConfSN(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(value);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_setConfSN, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setReJoinConfSN(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(value);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_setReJoinConfSN, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getConfSN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getConfSN, data, reply, 0);
                    reply.readException();
                    String val = reply.readString();
                    return val;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getReJoinConfSN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getReJoinConfSN, data, reply, 0);
                    reply.readException();
                    String val = reply.readString();
                    return val;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setConfId(String values) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(values);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_setConfId, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getConfId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getConfId, data, reply, 0);
                    reply.readException();
                    String rst = reply.readString();
                    return rst;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setVersion(int val) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeInt(val);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_setVersion, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getVersion, data, reply, 0);
                    reply.readException();
                    // The reply has no presence marker for an int, so the value is read right
                    // after the exception status.
                    int val = reply.readInt();
                    return val;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void fireConferenceSavedListener() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_fireConferenceSavedListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<ConfMemberInfo> getMembersList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getMembersList, data, reply, 0);
                    reply.readException();
                    // The returned ConfMemberInfo objects are new instances built in this process
                    // from the reply; changing them does not affect the service's members.
                    List<ConfMemberInfo> result = reply.createTypedArrayList(ConfMemberInfo.CREATOR);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<Conference> getConfList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getConfList, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(Conference.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String createConfAvatar(List<ConfMemberInfo> participants) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    // The members are flattened into the request; the service works on its own
                    // rebuilt copy and only the resulting string comes back.
                    data.writeTypedList(participants);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_createConfAvatar, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean removeMember(String phoneNum) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(phoneNum);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_removeMember, data, reply, 0);
                    reply.readException();
                    // Any nonzero int from the reply counts as true, matching the Stub's 1-or-0
                    // encoding.
                    boolean skill = (0 != reply.readInt());
                    return skill;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public boolean containsMemberByJid(String jid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(jid);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_containsMemberByJid, data, reply, 0);
                    reply.readException();
                    boolean counts = (0 != reply.readInt());
                    return counts;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean containsMemberByPhoneNum(String num) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(num);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_containsMemberByPhoneNum, data, reply, 0);
                    reply.readException();
                    boolean counts = (0 != reply.readInt());
                    return counts;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean containsAllMember(List<String> nums) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    // writeStringList keeps order, duplicates and null entries; a null list is
                    // sent as -1 and reaches the implementation as null.
                    data.writeStringList(nums);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_containsAllMember, data, reply, 0);
                    reply.readException();
                    boolean counts = (0 != reply.readInt());
                    return counts;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean containJid(String jid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(jid);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_containJid, data, reply, 0);
                    reply.readException();
                    boolean counts = (0 != reply.readInt());
                    return counts;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ConfMemberInfo getSpecificMemberByJid(String jid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(jid);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getSpecificMemberByJid, data, reply, 0);
                    reply.readException();
                    ConfMemberInfo result;
                    // Tests the presence marker first, so a missing member comes back as null
                    // without any read from ConfMemberInfo.CREATOR.
                    if (0 != reply.readInt())
                        result = ConfMemberInfo.CREATOR.createFromParcel(reply);
                    else
                        result = null;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public ConfMemberInfo getSpecificMember(String phone) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(phone);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getSpecificMember, data, reply, 0);
                    reply.readException();
                    ConfMemberInfo result;
                    if (0 != reply.readInt())
                        result = ConfMemberInfo.CREATOR.createFromParcel(reply);
                    else
                        result = null;
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearMembersList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_clearMembersList, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getQueryConfSN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getQueryConfSN, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setQueryConfSN(String value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(value);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_setQueryConfSN, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List getModifyNameList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_getModifyNameList, data, reply, 0);
                    reply.readException();
                    // The Proxy's own class loader is handed to readArrayList so Parcelable
                    // elements written by class name can be resolved in this process; an element
                    // class it cannot load makes the read throw.
                    ClassLoader cl = (getClass().getClassLoader());
                    List result = reply.readArrayList(cl);
                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void clearModifyNameList() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_clearModifyNameList, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean allMembersMute() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_allMembersMute, data, reply, 0);
                    reply.readException();
                    // Decoded from the int the Stub wrote for allMembersMute, with any nonzero
                    // value treated as true.
                    boolean mute = (0 != reply.readInt());
                    return mute;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean relieveAllMembersMute() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_relieveAllMembersMute, data, reply, 0);
                    reply.readException();
                    boolean mute = (0 != reply.readInt());
                    return mute;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public CallTimeLimit checkAvailMinute() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_checkAvailMinute, data, reply, 0);
                    reply.readException();
                    CallTimeLimit callTimeLimit;
                    // A 0 marker means the service returned null; otherwise CallTimeLimit.CREATOR
                    // rebuilds a new object from the rest of the reply.
                    if (0 != reply.readInt())
                        callTimeLimit = CallTimeLimit.CREATOR.createFromParcel(reply);
                    else
                        callTimeLimit = null;
                    return callTimeLimit;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isLocalConfSerialExit(String confSerial) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IConferenceManager.Stub.DESCRIPTOR);
                    data.writeString(confSerial);
                    mRemote.transact(IConferenceManager.Stub.TRANSACTION_isLocalConfSerialExit, data, reply, 0);
                    reply.readException();
                    // Uses the last transaction code, 53; the answer is read from the reply before
                    // the finally block recycles both parcels.
                    return 0 != reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
