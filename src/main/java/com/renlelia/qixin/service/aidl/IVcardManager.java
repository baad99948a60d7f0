/*
 * Defines a Binder contract for reading, subscribing to and changing vcards and avatars across
 * process boundaries. The nested Stub runs in the serving process: Binder hands it each incoming
 * transaction, and it unpacks the arguments and calls the abstract methods a subclass implements.
 * The nested Proxy runs in the calling process and does the reverse: it packs arguments into a
 * Parcel, sends them through the remote IBinder, and unpacks the reply. Both sides rely on the
 * same per-code layout: the interface token, then arguments in declaration order, with a 1/0 int
 * before each nullable Parcelable and each boolean. asInterface decides which side a caller talks
 * to, and the default getVcard chains two of the calls.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renlelia.qixin.service.Avatar;
import com.renlelia.qixin.service.JeMap;
import com.renlelia.qixin.service.VCardItem;
import com.renlelia.qixin.service.Vcard;

import java.util.List;

/**
 * Each method declares RemoteException because, when reached through Proxy, it is a synchronous
 * Binder transaction that can fail in transport or carry back an exception recorded by the
 * service.
 */
public interface IVcardManager extends IInterface {
   void addAvatar(Avatar avatar) throws RemoteException;

   void clearVcardSubscribe() throws RemoteException;

   void fireVcardUpdateListener(Vcard vcard) throws RemoteException;

   /**
    * The three strings travel as transaction 6 in this order: scope, tenementId, versionType.
    * Nothing comes back except the exception header.
    */
   void getChangedVCards(String scope, String tenementId, String versionType) throws RemoteException;

   void getFriendVcardsByJid(List<String> jids, boolean withDN) throws RemoteException;

   void getSingleHeadImg(String jid) throws RemoteException;

   /**
    * Through Proxy, a null map is sent as a 0 marker and arrives as null. A null reply marker
    * likewise makes this return null.
    */
   Vcard getTempVcard(JeMap map, boolean isFilter, String key) throws RemoteException;

   Vcard getVcardFromDB(String jid) throws RemoteException;

   /**
    * The int produced by the service implementation is passed back unchanged, as a raw int in the
    * reply.
    */
   int getVcards(JeMap map, boolean withDN) throws RemoteException;

   Vcard loadVcard(String jid) throws RemoteException;

   boolean modifyAvatar(String url) throws RemoteException;

   boolean modifyVcard(Vcard vcard, String base64, String type) throws RemoteException;

   boolean modifyVcardNew(Vcard vcard, String url) throws RemoteException;

   boolean rebindAuthPhone(String phone, String authCode) throws RemoteException;

   void subScribeVCard(String jid) throws RemoteException;

   /**
    * The service's String is written with writeString, so a null result reaches the caller as
    * null.
    */
   String upLoadAvatar(String path) throws RemoteException;

   void updateAvatarUrl(String jid, String url) throws RemoteException;

   /**
    * The list travels as a typed Parcelable list, so each VCardItem is rebuilt in the serving
    * process through VCardItem.CREATOR.
    */
   boolean updateVcard(List<VCardItem> items) throws RemoteException;

   void addAvatarListener(IAvatarListener listener) throws RemoteException;

   void removeAvatarListener(IAvatarListener listener) throws RemoteException;

   /**
    * Arguments are packed in the order jid, url, type. The boolean result comes back as an int,
    * and any non-zero value means true.
    */
   boolean asynDownAvatar(String jid, String url, int type) throws RemoteException;

   void asynRequestAvatar(String jid, String path) throws RemoteException;

   /**
    * The vcard kept locally, or the server's one when none is kept.
    */
   default Vcard getVcard(String jid) throws RemoteException {
      // Through a Proxy this costs one transaction (code 4), or two when the first returns null
      // and loadVcard (code 9) follows. A non-null stored vcard means the second call is never
      // made.
      Vcard vcard = getVcardFromDB(jid);
      return vcard != null ? vcard : loadVcard(jid);
   }

   /**
    * Service-side base class. A subclass supplies the IVcardManager method bodies, and Binder
    * delivers each client transaction to onTransact, which calls them on this object.
    */
   public abstract static class Stub extends Binder implements IVcardManager {
      /**
       * The same token is also written out literally in attachInterface, queryLocalInterface,
       * enforceInterface and writeInterfaceToken. A changed descriptor must match in all of those
       * places, or clients and service reject each other.
       */
      private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IVcardManager";
      /**
       * These numbers are the codes that onTransact and Proxy use as literals. For example,
       * addAvatar travels as 2 and asynRequestAvatar as 22.
       */
      static final int TRANSACTION_addAvatar = 2;
      static final int TRANSACTION_clearVcardSubscribe = 17;
      static final int TRANSACTION_fireVcardUpdateListener = 1;
      static final int TRANSACTION_getChangedVCards = 6;
      static final int TRANSACTION_getFriendVcardsByJid = 7;
      static final int TRANSACTION_getSingleHeadImg = 3;
      static final int TRANSACTION_getTempVcard = 8;
      static final int TRANSACTION_getVcardFromDB = 4;
      static final int TRANSACTION_getVcards = 5;
      static final int TRANSACTION_loadVcard = 9;
      static final int TRANSACTION_modifyAvatar = 16;
      static final int TRANSACTION_modifyVcard = 10;
      static final int TRANSACTION_modifyVcardNew = 11;
      static final int TRANSACTION_rebindAuthPhone = 13;
      static final int TRANSACTION_subScribeVCard = 18;
      static final int TRANSACTION_upLoadAvatar = 14;
      static final int TRANSACTION_updateAvatarUrl = 15;
      static final int TRANSACTION_updateVcard = 12;
      static final int TRANSACTION_addAvatarListener = 19;
      static final int TRANSACTION_removeAvatarListener = 20;
      static final int TRANSACTION_asynDownAvatar = 21;
      static final int TRANSACTION_asynRequestAvatar = 22;

      public Stub() {
         // Registering this object under the descriptor is what lets queryLocalInterface in
         // asInterface find it for callers in the same process.
         this.attachInterface(this, "com.renlelia.qixin.service.aidl.IVcardManager");
      }

      /**
       * A null binder yields null. A binder whose registered local interface is an IVcardManager
       * is returned directly, so same-process calls skip parceling. Any other binder, such as one
       * received from another process, is wrapped in a new Proxy on every call.
       */
      public static IVcardManager asInterface(IBinder obj) {
         if (obj == null) {
            return null;
         } else {
            IInterface iin = obj.queryLocalInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            return iin != null && iin instanceof IVcardManager?(IVcardManager)iin:new IVcardManager.Stub.Proxy(obj);
         }
      }

      @Override
      public IBinder asBinder() {
         return this;
      }

      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         boolean handled = true;
         // These locals are shared across cases and reused for different meanings. For example,
         // result holds the decoded withDN flag in cases 5 and 7, and a method's boolean result in
         // cases 10 to 13 and 16.
         Vcard vcard;
         boolean isFilter;
         JeMap map;
         String first;
         String second;
         String third;
         List list;
         boolean result;
         switch(code) {
         case 1:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            // An int 0 marks a null Vcard. Any non-zero value means a parcelled Vcard follows,
            // matching the 1/0 prefix the Proxy writes.
            if(data.readInt() != 0) {
               vcard = Vcard.CREATOR.createFromParcel(data);
            } else {
               vcard = null;
            }

            this.fireVcardUpdateListener(vcard);
            reply.writeNoException();
            break;
         case 2:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            Avatar avatar;
            if(data.readInt() != 0) {
               avatar = Avatar.CREATOR.createFromParcel(data);
            } else {
               avatar = null;
            }

            this.addAvatar(avatar);
            reply.writeNoException();
            break;
         case 3:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            // A jid sent as null arrives as null, since readString mirrors writeString.
            String headJid = data.readString();
            this.getSingleHeadImg(headJid);
            reply.writeNoException();
            break;
         case 4:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            String dbJid = data.readString();
            Vcard dbVcard = this.getVcardFromDB(dbJid);
            reply.writeNoException();
            // The reply is a presence marker followed by the body, which Proxy mirrors by reading
            // an int before calling Vcard.CREATOR. Write flag 1 is
            // Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a return value.
            if(dbVcard != null) {
               reply.writeInt(1);
               dbVcard.writeToParcel(reply, 1);
            } else {
               reply.writeInt(0);
            }
            break;
         case 5:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            if(data.readInt() != 0) {
               map = JeMap.CREATOR.createFromParcel(data);
            } else {
               map = null;
            }

            // Booleans travel as ints. Proxy writes 1 or 0, but any non-zero value decodes as
            // true.
            if(data.readInt() != 0) {
               result = true;
            } else {
               result = false;
            }

            // The count must be written after writeNoException, because Proxy reads the header
            // first and the int second.
            int count = this.getVcards(map, result);
            reply.writeNoException();
            reply.writeInt(count);
            break;
         case 6:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            first = data.readString();
            second = data.readString();
            third = data.readString();
            this.getChangedVCards(first, second, third);
            reply.writeNoException();
            break;
         case 7:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            // This reads what writeStringList produced. A list sent as null comes back as null,
            // not as an empty list.
            list = data.createStringArrayList();
            if(data.readInt() != 0) {
               result = true;
            } else {
               result = false;
            }

            this.getFriendVcardsByJid(list, result);
            reply.writeNoException();
            break;
         case 8:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            if(data.readInt() != 0) {
               map = JeMap.CREATOR.createFromParcel(data);
            } else {
               map = null;
            }

            // For getTempVcard the flag comes after the optional map and before the key. A swapped
            // order on either side would shift every later read.
            if(data.readInt() != 0) {
               isFilter = true;
            } else {
               isFilter = false;
            }

            String key = data.readString();
            Vcard tempVcard = this.getTempVcard(map, isFilter, key);
            reply.writeNoException();
            if(tempVcard != null) {
               reply.writeInt(1);
               tempVcard.writeToParcel(reply, 1);
            } else {
               reply.writeInt(0);
            }
            break;
         case 9:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            String loadJid = data.readString();
            Vcard loadedVcard = this.loadVcard(loadJid);
            reply.writeNoException();
            if(loadedVcard != null) {
               reply.writeInt(1);
               loadedVcard.writeToParcel(reply, 1);
            } else {
               reply.writeInt(0);
            }
            break;
         case 10:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            if(data.readInt() != 0) {
               vcard = Vcard.CREATOR.createFromParcel(data);
            } else {
               vcard = null;
            }

            String base64 = data.readString();
            // third is reused here to hold the type argument, which is the second string after the
            // Vcard.
            third = data.readString();
            result = this.modifyVcard(vcard, base64, third);
            reply.writeNoException();
            // The boolean is sent as a byte widened to int: 1 for true, 0 for false. Cases 11, 12,
            // 13 and 16 use the same encoding.
            byte modifyReply = 1;
            if(!result) {
               modifyReply = 0;
            }

            reply.writeInt(modifyReply);
            break;
         case 11:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            if(data.readInt() != 0) {
               vcard = Vcard.CREATOR.createFromParcel(data);
            } else {
               vcard = null;
            }

            String url = data.readString();
            result = this.modifyVcardNew(vcard, url);
            reply.writeNoException();
            byte modifyNewReply = 1;
            if(!result) {
               modifyNewReply = 0;
            }

            reply.writeInt(modifyNewReply);
            break;
         case 12:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            // The typed list is rebuilt element by element through VCardItem.CREATOR. A null list
            // written by the Proxy comes back as null.
            list = data.createTypedArrayList(VCardItem.CREATOR);
            result = this.updateVcard(list);
            reply.writeNoException();
            byte updateReply = 1;
            if(!result) {
               updateReply = 0;
            }

            reply.writeInt(updateReply);
            break;
         case 13:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            String phone = data.readString();
            // first holds the auth code, which is read after the phone because the Proxy writes
            // the phone first.
            first = data.readString();
            result = this.rebindAuthPhone(phone, first);
            reply.writeNoException();
            byte rebindReply = 1;
            if(!result) {
               rebindReply = 0;
            }

            reply.writeInt(rebindReply);
            break;
         case 14:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            String path = data.readString();
            // Whatever string the implementation returns, including null, is written straight back
            // for Proxy's readString.
            String uploaded = this.upLoadAvatar(path);
            reply.writeNoException();
            reply.writeString(uploaded);
            break;
         case 15:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            first = data.readString();
            second = data.readString();
            this.updateAvatarUrl(first, second);
            reply.writeNoException();
            break;
         case 16:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            // third is reused for the single url argument of modifyAvatar.
            third = data.readString();
            result = this.modifyAvatar(third);
            reply.writeNoException();
            byte avatarReply = 1;
            if(!result) {
               avatarReply = 0;
            }

            reply.writeInt(avatarReply);
            break;
         case 17:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            this.clearVcardSubscribe();
            reply.writeNoException();
            break;
         case 18:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            String subscribeJid = data.readString();
            this.subScribeVCard(subscribeJid);
            reply.writeNoException();
            break;
         case 19:
         case 20:
            // Codes 19 and 20 have the same payload, one strong binder, so they are decoded
            // together. Only the method called differs, chosen by code.
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            IAvatarListener avatarListener = IAvatarListener.Stub.asInterface(data.readStrongBinder());
            if(code == 19) {
               this.addAvatarListener(avatarListener);
            } else {
               this.removeAvatarListener(avatarListener);
            }
            reply.writeNoException();
            break;
         case 21:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            first = data.readString();
            second = data.readString();
            // The int type is read inline as the third value, after jid and url, matching the
            // Proxy's write order.
            result = this.asynDownAvatar(first, second, data.readInt());
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            break;
         case 22:
            data.enforceInterface("com.renlelia.qixin.service.aidl.IVcardManager");
            first = data.readString();
            second = data.readString();
            this.asynRequestAvatar(first, second);
            reply.writeNoException();
            break;
         // This value is IBinder.INTERFACE_TRANSACTION. It skips enforceInterface and writes no
         // exception header, because the caller is asking for the token itself.
         case 1598968902:
            // interface descriptor query
            reply.writeString("com.renlelia.qixin.service.aidl.IVcardManager");
            break;
         default:
            // For unrecognised codes, Binder's own handling decides the result, and that result is
            // passed back unchanged.
            handled = super.onTransact(code, data, reply, flags);
         }

         return handled;
      }

      /**
       * Client-side implementation over a remote binder. Each call obtains two pooled Parcels and
       * writes the token and arguments. It then calls transact with flags 0, which is not
       * FLAG_ONEWAY, so the call blocks until the reply arrives. readException rethrows anything
       * the service recorded, and both Parcels are recycled in finally even when transact or
       * readException throws.
       */
      private static class Proxy implements IVcardManager {
         private IBinder mRemote;

         Proxy(IBinder remote) {
            this.mRemote = remote;
         }

         @Override
         public IBinder asBinder() {
            // Returning the remote binder lets this proxy be passed back into asInterface or
            // through another Parcel as the same remote object.
            return this.mRemote;
         }

         @Override
         public void fireVcardUpdateListener(Vcard vcard) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               if(vcard != null) {
                  data.writeInt(1);
                  // Arguments are written with flag 0, unlike the Stub's return values, which use
                  // 1. The leading int 1 tells onTransact that a Vcard body follows.
                  vcard.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               this.mRemote.transact(1, data, reply, 0);
               // This must run before any reply read. It consumes the header written by
               // writeNoException, or throws the exception the service wrote in its place.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void addAvatar(Avatar avatar) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               if(avatar != null) {
                  data.writeInt(1);
                  avatar.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               this.mRemote.transact(2, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void clearVcardSubscribe() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               this.mRemote.transact(17, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Returns the same token the service writes back for an INTERFACE_TRANSACTION query.
          */
         public String getInterfaceDescriptor() {
            return "com.renlelia.qixin.service.aidl.IVcardManager";
         }

         @Override
         public void getChangedVCards(String scope, String tenementId, String versionType) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(scope);
               data.writeString(tenementId);
               data.writeString(versionType);
               this.mRemote.transact(6, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void getFriendVcardsByJid(List<String> jids, boolean withDN) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeStringList(jids);
               // true is sent as 1 and false as 0, and the Stub treats any non-zero value as true.
               int withDNFlag = withDN?1:0;
               data.writeInt(withDNFlag);
               this.mRemote.transact(7, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public void getSingleHeadImg(String jid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(jid);
               this.mRemote.transact(3, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public Vcard getTempVcard(JeMap map, boolean isFilter, String key) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            Vcard result;
            // The flag is computed before the Parcels are used, and written after the optional map
            // so the order matches case 8 of onTransact.
            byte filterFlag;
            if(isFilter) {
               filterFlag = 1;
            } else {
               filterFlag = 0;
            }

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               if(map != null) {
                  data.writeInt(1);
                  map.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               data.writeInt(filterFlag);
               data.writeString(key);
               this.mRemote.transact(8, data, reply, 0);
               reply.readException();
               // Returning inside try is fine here. The Vcard is fully built from the reply before
               // finally recycles it, and a 0 marker falls through to the null result below.
               if(reply.readInt() != 0) {
                  result = Vcard.CREATOR.createFromParcel(reply);
                  return result;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            result = null;
            return result;
         }

         @Override
         public Vcard getVcardFromDB(String jid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Vcard result;
            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(jid);
               this.mRemote.transact(4, data, reply, 0);
               reply.readException();
               // A non-zero marker means the service found a vcard and parcelled it after the
               // marker. Zero means it returned null.
               if(reply.readInt() != 0) {
                  result = Vcard.CREATOR.createFromParcel(reply);
                  return result;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            result = null;
            return result;
         }

         @Override
         public int getVcards(JeMap map, boolean withDN) throws RemoteException {
            // present does double duty as the non-null map marker and the true value of withDN, so
            // both are written as 1.
            byte present = 1;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int result;
            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               if(map != null) {
                  data.writeInt(present);
                  map.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               int withDNFlag;
               if(withDN) {
                  withDNFlag = present;
               } else {
                  withDNFlag = 0;
               }

               data.writeInt(withDNFlag);
               this.mRemote.transact(5, data, reply, 0);
               reply.readException();
               // The count is read only after readException succeeds. If the service threw, this
               // line is never reached and the exception propagates after the Parcels are
               // recycled.
               result = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public boolean modifyAvatar(String url) throws RemoteException {
            // This starts false and becomes true only on a non-zero reply. modifyVcard below
            // starts true and flips on zero, and both give the same result for every reply int.
            boolean result = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(url);
               this.mRemote.transact(16, data, reply, 0);
               reply.readException();
               int replyValue = reply.readInt();
               if(replyValue != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public boolean modifyVcard(Vcard vcard, String base64, String type) throws RemoteException {
            // Starts true and becomes false only when the service wrote 0. For example, a reply of
            // 1 keeps true.
            boolean result = true;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               if(vcard != null) {
                  data.writeInt(1);
                  vcard.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               data.writeString(base64);
               data.writeString(type);
               this.mRemote.transact(10, data, reply, 0);
               reply.readException();
               int replyValue = reply.readInt();
               if(replyValue == 0) {
                  result = false;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public boolean modifyVcardNew(Vcard vcard, String url) throws RemoteException {
            boolean result = true;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               if(vcard != null) {
                  data.writeInt(1);
                  vcard.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               data.writeString(url);
               this.mRemote.transact(11, data, reply, 0);
               reply.readException();
               int replyValue = reply.readInt();
               if(replyValue == 0) {
                  result = false;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public Vcard loadVcard(String jid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Vcard result;
            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(jid);
               this.mRemote.transact(9, data, reply, 0);
               reply.readException();
               // The same marker protocol as getVcardFromDB, but under code 9, which the Stub
               // routes to loadVcard.
               if(reply.readInt() != 0) {
                  result = Vcard.CREATOR.createFromParcel(reply);
                  return result;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            result = null;
            return result;
         }

         @Override
         public boolean rebindAuthPhone(String phone, String authCode) throws RemoteException {
            boolean result = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(phone);
               data.writeString(authCode);
               this.mRemote.transact(13, data, reply, 0);
               reply.readException();
               // Any non-zero reply counts as success. The Stub only ever writes 1 or 0 here.
               int replyValue = reply.readInt();
               if(replyValue != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public void subScribeVCard(String jid) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(jid);
               this.mRemote.transact(18, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public String upLoadAvatar(String path) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String result;
            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(path);
               this.mRemote.transact(14, data, reply, 0);
               reply.readException();
               // Reads the single string the Stub wrote after the header, which may be null.
               result = reply.readString();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public void updateAvatarUrl(String jid, String url) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(jid);
               data.writeString(url);
               this.mRemote.transact(15, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         @Override
         public boolean updateVcard(List<VCardItem> items) throws RemoteException {
            boolean result = false;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               // Each element is written through its own writeToParcel. A null list is written so
               // that the Stub's createTypedArrayList yields null.
               data.writeTypedList(items);
               this.mRemote.transact(12, data, reply, 0);
               reply.readException();
               int replyValue = reply.readInt();
               if(replyValue != 0) {
                  result = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return result;
         }

         @Override
         public void addAvatarListener(IAvatarListener listener) throws RemoteException {
            // Adding and removing share one payload layout, so both delegate to sendListener and
            // differ only in code, 19 or 20.
            this.sendListener(19, listener);
         }

         @Override
         public void removeAvatarListener(IAvatarListener listener) throws RemoteException {
            this.sendListener(20, listener);
         }

         /**
          * Sends the listener's binder so the service can reach the listener object. A null
          * listener is sent as a null binder, which the Stub decodes before calling add or remove.
          */
         private void sendListener(int code, IAvatarListener listener) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeStrongBinder(listener != null ? listener.asBinder() : null);
               this.mRemote.transact(code, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public boolean asynDownAvatar(String jid, String url, int type) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(jid);
               data.writeString(url);
               data.writeInt(type);
               this.mRemote.transact(21, data, reply, 0);
               reply.readException();
               // The return value is computed before finally runs, so recycling the reply cannot
               // affect it.
               return reply.readInt() != 0;
            } finally {
               reply.recycle();
               data.recycle();
            }
         }

         @Override
         public void asynRequestAvatar(String jid, String path) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.renlelia.qixin.service.aidl.IVcardManager");
               data.writeString(jid);
               data.writeString(path);
               // Nothing is read after the exception header because asynRequestAvatar returns
               // void. The call still waits for the service to finish.
               this.mRemote.transact(22, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }
         }
      }
   }
}
