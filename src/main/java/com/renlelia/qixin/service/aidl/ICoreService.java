/*
 * Defines the binder interface through which a client obtains the service's manager objects and a
 * few status flags, together with the Stub/Proxy pair that carries those calls across processes. A
 * caller turns an IBinder into an ICoreService with Stub.asInterface, which hands back the local
 * Stub when the binder lives in the same process and otherwise wraps it in a Proxy. Each Proxy
 * method writes the interface token into a Parcel, sends it under a TRANSACTION_ code and reads
 * the reply. Stub.onTransact switches on the same code, checks the token, calls the concrete
 * implementation and writes either a binder for the returned manager or a 0/1 int for a flag. The
 * TRANSACTION_ constants and DESCRIPTOR are the contract shared by both sides, so they must agree
 * for a call to reach the right method.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The core service interface.
 */
public interface ICoreService extends IInterface {

	/**
	 * Gets the XMPPConnection of this service. 
	 */
	public IXmppConnection getXmppConnection() throws RemoteException;

	/**
	 * Gets the contact manager of this service. 
	 */
	public IContactManager getContactManager() throws RemoteException;
	
	/**
	 * Gets the VcardManager of this Service 
	 */
	public IVcardManager getVcardManager() throws RemoteException;
	
	/**
	 * Gets the LocalContactManager of this Service
	 * @throws RemoteException
	 */
	public ILocalContactManager getLocalContactManager() throws RemoteException;
	
	/**
	 * get the user manager  
	 * @throws RemoteException
	 */
	public IUserManager getUserManager() throws RemoteException;
	
	/**
	 * get ChatManager
	 * @throws RemoteException
	 */
	public IChatManager getChatManager() throws RemoteException;
	
	/**
	 * get SessionManager
	 * @throws RemoteException
	 */
	public ISessionManager getSessionManager() throws RemoteException;
	
	/**
	 * get NonTextChatManager
	 * @throws RemoteException
	 */
	public INonTextChatManager getNonTextChatManager() throws RemoteException;
	
	/**
	 * get OfflineTransferManager
	 * @throws RemoteException
	 */
	public IOfflineTransferManager getOfflineTransferManager() throws RemoteException;
	
	/**
	 * get SipPhoneManager
	 * @throws RemoteException
	 */
	public ISipPhoneManager getSipPhoneManager() throws RemoteException;
	
	/**
	 * get ConferenceManager
	 * @throws RemoteException
	 */
	public IConferenceManager getConferenceManager() throws RemoteException;
	
	/**
	 * get CallerDisplayManager.
	 * @throws RemoteException
	 */
	public ICallerDisplayManager getCallerDisplayManager() throws RemoteException;
	
	/**
	 * whether it is started.
	 * @throws RemoteException
	 */
	public boolean isStarted() throws RemoteException;
	
	/**
	 * Get the VersionManager of this Service  
	 * @throws RemoteException
	 */
	public IVersionManager getVersionManager() throws RemoteException;
	
	/**
	 * get topContactManager.
	 * @throws RemoteException
	 */
	public ITopContactManager getTopContactManager() throws RemoteException;
	
	/**
	 * Get the ChatRoomManager of this Service
	 * @throws RemoteException
	 */
	public IChatRoomManager getChatRoomManager() throws RemoteException;
	
	/**
	 * Get the PublicAccountManager of this Service
	 * @throws RemoteException
	 */
	public IPublicAccountManager getPublicAccountManager() throws RemoteException;
	
	/**
	 * Get the FriendManager of this Service
	 * @throws RemoteException
	 */
	public IFriendManager getFriendManager() throws RemoteException;

	/**
	 * Get the newOrgManager of this Service
	 * @throws RemoteException
	 */
	public INewOrgManager getNewOrgManager() throws RemoteException;
	
	/**
	 * Get the AppManager of this Service.
	 * @throws RemoteException
	 */
	public IAppManager getAppManager() throws RemoteException;

	/**
	 * Get the RichMessageManager of this Service
	 * @throws RemoteException
	 */
	public IRichMessageManager getRichMessageManager() throws RemoteException;
	
	/**
	 * whether the cx app is in foreground.
	 * @throws RemoteException
	 */
	boolean isAppOnForeground() throws RemoteException;

	/** 
	 * whether the cx app is in background
	 * @return true if the cx app is in background; otherwise false.
	 * @throws RemoteException
	 */
	boolean isApplicationBroughtToBackground() throws RemoteException;

	/**
	 * Get the ScheduleManager of this Service.
	 * @throws RemoteException
	 */
	public IScheduleManager getScheduleManager() throws RemoteException;
	
	/**
	 * The ICoreService implementation.
	 */
	abstract class Stub extends Binder implements ICoreService {

		/**
		 * The ICoreService's class name which can be used as a token
		 */
		private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.ICoreService";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			// Registering this object under DESCRIPTOR is what lets queryLocalInterface in
			// asInterface find it when the caller is in the same process; without it every caller,
			// even a local one, would be handed a Proxy and pay for a Parcel round trip.
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Cast an IBinder object into an ICoreService interface, generating a proxy if needed.
		 */
		public static ICoreService asInterface(IBinder obj) {
			// A null binder, for example from a service connection that delivered nothing, yields
			// a null interface rather than a Proxy around null.
			if (obj == null) {
				return null;
			}
			
			// queryLocalInterface only returns an object when the binder was created in this
			// process and attached under the same DESCRIPTOR; for a binder from another process it
			// returns null.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof check guards the cast, so a local object registered under this
			// descriptor but not implementing ICoreService falls through to the Proxy path instead
			// of throwing ClassCastException.
			if (iin != null && iin instanceof ICoreService) {
				return (ICoreService) iin;
			}
			// Remote case: the Proxy turns every interface call into a transact on this binder, so
			// its methods block on IPC and can throw RemoteException if the other process dies.
			return new ICoreService.Stub.Proxy(obj);
		}
		
		
		/**
		 * The Stub is itself the Binder, so the object handed to other processes is this instance;
		 * the Proxy overrides this to return the remote binder instead.
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		
		/**
		 * Runs on a binder thread in the service process for each incoming call, switching on the
		 * transaction code written by a Proxy; returning true tells the binder framework the code
		 * was handled and the reply is ready.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			
			switch (code) {
				
				// The framework's standard descriptor query; it is answered without
				// enforceInterface because the caller is asking which interface this is and has no
				// token to send yet.
				case INTERFACE_TRANSACTION: {
					// Replying with DESCRIPTOR lets a client check that the binder it holds
					// implements this interface before using it.
					reply.writeString(DESCRIPTOR);
					return true;
				}
				
				case TRANSACTION_getXmppConnection: {
					// Every handler below first checks that the Parcel starts with the token Proxy
					// wrote via writeInterfaceToken; a mismatch throws SecurityException instead
					// of running the method on a caller speaking a different interface.
					data.enforceInterface(DESCRIPTOR);
					IXmppConnection con = this.getXmppConnection();
					// Writing the no-exception header before the result matters because the Proxy
					// calls readException first and only then reads the payload; skipping it would
					// shift every following read.
					reply.writeNoException();
					// A null manager is sent as a null binder so the Proxy's asInterface returns
					// null; non-null managers travel as their binder, which the client side wraps
					// again.
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getContactManager: {
					data.enforceInterface(DESCRIPTOR);
					// Same pattern as above: the manager object stays in this process and only its
					// binder crosses to the caller, so calls on it are themselves further IPC.
					IContactManager con = this.getContactManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getVcardManager: {
					data.enforceInterface(DESCRIPTOR);
					IVcardManager con = this.getVcardManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getLocalContactManager: {
					data.enforceInterface(DESCRIPTOR);
					ILocalContactManager con = this.getLocalContactManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getUserManager: {
					data.enforceInterface(DESCRIPTOR);
					IUserManager con = this.getUserManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getChatManager: {
					data.enforceInterface(DESCRIPTOR);
					IChatManager con = this.getChatManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getSessionManager: {
					data.enforceInterface(DESCRIPTOR);
					ISessionManager con = this.getSessionManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getNonTextChatManager: {
					data.enforceInterface(DESCRIPTOR);
					INonTextChatManager con = this.getNonTextChatManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getOfflineTransferManager: {
					data.enforceInterface(DESCRIPTOR);
					IOfflineTransferManager con = this.getOfflineTransferManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				case TRANSACTION_getSipPhoneManager: {
					data.enforceInterface(DESCRIPTOR);
					ISipPhoneManager con = this.getSipPhoneManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				case TRANSACTION_getConferenceManager: {
					data.enforceInterface(DESCRIPTOR);
					IConferenceManager con = this.getConferenceManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getCallerDisplayManager: {
					data.enforceInterface(DESCRIPTOR);
					ICallerDisplayManager con = this.getCallerDisplayManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				// Boolean results are sent as an int because the reply is read back with readInt;
				// the Proxy maps any non-zero value to true.
				case TRANSACTION_isStarted: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isStarted();
					reply.writeNoException();
					// Example: isStarted returning true writes 1, and the Proxy's readInt() != 0
					// turns that back into true; false writes 0 and reads back false.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				
				case TRANSACTION_getVersionManager: {
					data.enforceInterface(DESCRIPTOR);
					// Variable naming differs from the neighbouring cases but the wire format is
					// identical: a strong binder or null after the no-exception header.
					IVersionManager versionManager = this.getVersionManager();
					reply.writeNoException();
					reply.writeStrongBinder(versionManager != null ? versionManager.asBinder() : null);
					return true;
				}
				
				case TRANSACTION_getTopContactManager: {
					data.enforceInterface(DESCRIPTOR);
					ITopContactManager con = this.getTopContactManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getChatRoomManager: {
					data.enforceInterface(DESCRIPTOR);
					IChatRoomManager chatRoomManager = this.getChatRoomManager();
					reply.writeNoException();
					reply.writeStrongBinder(chatRoomManager != null ? chatRoomManager.asBinder() : null);
					return true;
				}
				
				case TRANSACTION_getPublicAccountManager: {
					data.enforceInterface(DESCRIPTOR);
					IPublicAccountManager publicAccountManager = this.getPublicAccountManager();
					reply.writeNoException();
					reply.writeStrongBinder(publicAccountManager != null ? publicAccountManager.asBinder() : null);
					return true;
				}
				
				case TRANSACTION_getFriendManager: {
					data.enforceInterface(DESCRIPTOR);
					IFriendManager con = this.getFriendManager();
					reply.writeNoException();
					reply.writeStrongBinder(con != null ? con.asBinder(): null);
					return true;
				}
				case TRANSACTION_getNewOrgManager: {
					data.enforceInterface(DESCRIPTOR);
					// Here the name result holds a manager, not a flag; it is still written as a
					// binder, not an int.
					INewOrgManager result = this.getNewOrgManager();
					reply.writeNoException();
					reply.writeStrongBinder(result != null ? result.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getAppManager: {
					data.enforceInterface(DESCRIPTOR);
					IAppManager appManager = this.getAppManager();
					reply.writeNoException();
					reply.writeStrongBinder(appManager != null ? appManager.asBinder(): null);
					return true;
				}
				
				case TRANSACTION_getRichMessageManager: {
					data.enforceInterface(DESCRIPTOR);
					IRichMessageManager result = this.getRichMessageManager();
					reply.writeNoException();
					reply.writeStrongBinder(result != null ? result.asBinder(): null);
					return true;
				}
				
				// Both app-state queries use the int encoding, the only non-manager results
				// besides isStarted.
				case TRANSACTION_isAppOnForeground: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isAppOnForeground();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_isApplicationBroughtToBackground: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = this.isApplicationBroughtToBackground();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_getScheduleManager: {
					data.enforceInterface(DESCRIPTOR);
					IScheduleManager result = this.getScheduleManager();
					reply.writeNoException();
					reply.writeStrongBinder(result != null ? result.asBinder(): null);
					return true;
				}
			}
			// Codes not matched above, including FIRST_CALL_TRANSACTION + 24 and higher, go to
			// Binder's default handling, which covers framework codes such as dump and otherwise
			// reports the code as unhandled.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * ICoreService Proxy implementation.
		 */
		private static class Proxy implements ICoreService {

			/**
			 * Binder of the remote Stub; set once in the constructor and used by every transact
			 * below.
			 */
			private IBinder mRemote;
			
			/**
			 * Only asInterface creates a Proxy, and only after queryLocalInterface has found no
			 * local object, so remoteObj is never null here.
			 */
			Proxy(IBinder remoteObj) {
				mRemote = remoteObj;
			}
			
			/**
			 * Returning the remote binder, not this, means passing a Proxy on to another process
			 * hands over the same service binder.
			 */
			public IBinder asBinder() {
				return mRemote;
			}
			
			/**
			 * Same string the Stub checks in enforceInterface, so the descriptor reported here
			 * matches what the service expects.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
			
			@Override
			public IXmppConnection getXmppConnection() throws RemoteException {
				// Parcels come from a shared pool via obtain and must be handed back with recycle,
				// which the finally block guarantees.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				// Stays null if the transact or readException throws, though in that case the
				// exception propagates and this value is never returned.
				IXmppConnection con = null;
				try {
					// Must be the first thing written, because the Stub's enforceInterface reads
					// and checks it before anything else.
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes this a synchronous call: the thread blocks until the service's
					// onTransact has filled reply, so calling it on the main thread ties that
					// thread to the service's speed.
					mRemote.transact(Stub.TRANSACTION_getXmppConnection, data, reply, 0);
					// Reads the header written by writeNoException and, if the service side wrote
					// an exception instead, rethrows it here before any payload is read.
					reply.readException();
					// The service's manager arrives as a binder; asInterface gives back its local
					// object if that binder lives in this process, a proxy if not, and null if the
					// service sent null.
					con = IXmppConnection.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					// Recycling in finally returns both parcels to the pool even when transact
					// throws RemoteException, for example because the service process died.
					reply.recycle();
					data.recycle();
				}				
				return con;
			}
			
			/**
			 * Gets the contact manager of this service. 
			 */
			@Override
			public IContactManager getContactManager() throws RemoteException {
				// Each getter below repeats the same obtain, token, transact, readException,
				// unwrap, recycle sequence, differing only in transaction code and the Stub used
				// to wrap the binder.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IContactManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The code sent here must equal the case label the Stub matches; sending
					// another manager's code would return that manager's binder, and wrapping it
					// as IContactManager would give a proxy of the wrong interface.
					mRemote.transact(Stub.TRANSACTION_getContactManager, data, reply, 0);
					reply.readException();
					manager = IContactManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			/**
			 * Gets the VcardManager of this Service 
			 */
			@Override
			public IVcardManager getVcardManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IVcardManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getVcardManager, data, reply, 0);
					reply.readException();
					// Wrapping with IVcardManager.Stub ties the proxy to that interface's
					// descriptor, so later calls on it are checked against the vCard manager's own
					// token.
					manager = IVcardManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public ILocalContactManager getLocalContactManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				ILocalContactManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLocalContactManager, data, reply, 0);
					reply.readException();
					manager = ILocalContactManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public IUserManager getUserManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IUserManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getUserManager, data, reply, 0);
					reply.readException();
					// If the remote side threw, readException has already propagated it and this
					// line is skipped, leaving manager null only inside this frame.
					manager = IUserManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public IChatManager getChatManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IChatManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getChatManager, data, reply, 0);
					reply.readException();
					manager = IChatManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public ISessionManager getSessionManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				ISessionManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSessionManager, data, reply, 0);
					reply.readException();
					manager = ISessionManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public INonTextChatManager getNonTextChatManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				INonTextChatManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getNonTextChatManager, data, reply, 0);
					reply.readException();
					manager = INonTextChatManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public IOfflineTransferManager getOfflineTransferManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IOfflineTransferManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getOfflineTransferManager, data, reply, 0);
					reply.readException();
					manager = IOfflineTransferManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public ISipPhoneManager getSipPhoneManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				ISipPhoneManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getSipPhoneManager, data, reply, 0);
					reply.readException();
					// Returned proxies keep a reference to the remote manager's binder, so the
					// manager object on the service side stays reachable while the client holds
					// it.
					manager = ISipPhoneManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public IConferenceManager getConferenceManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IConferenceManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getConferenceManager, data, reply, 0);
					reply.readException();
					manager = IConferenceManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public ICallerDisplayManager getCallerDisplayManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				ICallerDisplayManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getCallerDisplayManager, data, reply, 0);
					reply.readException();
					manager = ICallerDisplayManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public boolean isStarted() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				// Default false is never returned on failure, since any failure in transact or
				// readException throws before the return.
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isStarted, data, reply, 0);
					reply.readException();
					// Mirrors the Stub's result ? 1 : 0 encoding; treating any non-zero as true
					// keeps the read tolerant of other non-zero values.
					result = reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return result;
			}

			@Override
			public IVersionManager getVersionManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IVersionManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getVersionManager, data, reply, 0);
					reply.readException();
					manager = IVersionManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public ITopContactManager getTopContactManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				ITopContactManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getTopContactManager, data, reply, 0);
					reply.readException();
					manager = ITopContactManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public IChatRoomManager getChatRoomManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IChatRoomManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getChatRoomManager, data, reply, 0);
					reply.readException();
					manager = IChatRoomManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public IPublicAccountManager getPublicAccountManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IPublicAccountManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPublicAccountManager, data, reply, 0);
					reply.readException();
					manager = IPublicAccountManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public IFriendManager getFriendManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IFriendManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getFriendManager, data, reply, 0);
					reply.readException();
					manager = IFriendManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			@Override
			public INewOrgManager getNewOrgManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				INewOrgManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getNewOrgManager, data, reply, 0);
					reply.readException();
					manager = INewOrgManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public IAppManager getAppManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				IAppManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAppManager, data, reply, 0);
					reply.readException();
					manager = IAppManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
			
			@Override
			public IRichMessageManager getRichMessageManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				// Unlike most getters there is no blank line here, but the sequence and recycling
				// order are the same.
				IRichMessageManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getRichMessageManager, data, reply, 0);
					reply.readException();
					manager = IRichMessageManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}

			@Override
			public boolean isAppOnForeground() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isAppOnForeground, data, reply, 0);
					reply.readException();
					// Reads the 0/1 int written by the Stub's isAppOnForeground case.
					result = reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return result;
			}

			@Override
			public boolean isApplicationBroughtToBackground() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				
				boolean result = false;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isApplicationBroughtToBackground, data, reply, 0);
					reply.readException();
					// Reads the 0/1 int written by the Stub's isApplicationBroughtToBackground
					// case.
					result = reply.readInt() != 0;
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return result;
			}

			@Override
			public IScheduleManager getScheduleManager() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IScheduleManager manager = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getScheduleManager, data, reply, 0);
					reply.readException();
					// Last getter in the interface; its code, FIRST_CALL_TRANSACTION + 23, is the
					// highest one the Stub handles.
					manager = IScheduleManager.Stub.asInterface(reply.readStrongBinder());
				}
				finally {
					reply.recycle();
					data.recycle();
				}				
				return manager;
			}
		}
		
		/**
		 * The TRANSACTION defination of getXmppConnection... which is the method code.
		 */
		static final int TRANSACTION_getXmppConnection = IBinder.FIRST_CALL_TRANSACTION;
		
		/**
		 * The TRANSACTION defination of getContactManager... which is the method code.
		 */
		static final int TRANSACTION_getContactManager = IBinder.FIRST_CALL_TRANSACTION + 1;
		/**
		 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION and form the wire contract
		 * with clients; renumbering one while a client still uses the old numbering makes its
		 * calls dispatch to a different method.
		 */
		static final int TRANSACTION_getVcardManager = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getLocalContactManager = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		/**
		 * The TRANSACTION defination of getUserManager... which is the method code.
		 */	
		static final int TRANSACTION_getUserManager = IBinder.FIRST_CALL_TRANSACTION + 4;
		/**
		 * Offsets run without gaps from 0 to 23 in declaration order of the constants, which is
		 * not the same as the order of methods in the interface body for every entry.
		 */
		static final int TRANSACTION_getChatManager = IBinder.FIRST_CALL_TRANSACTION + 5;
		
		/**
		 * The TRANSACTION defination of getSessionManager... which is the method code.
		 */	
		static final int TRANSACTION_getSessionManager = IBinder.FIRST_CALL_TRANSACTION + 6;
		
		/**
		 * The TRANSACTION defination of getNonTextChatManager... which is the method code.
		 */	
		static final int TRANSACTION_getNonTextChatManager = IBinder.FIRST_CALL_TRANSACTION + 7;
		
		/**
		 * The TRANSACTION defination of getOfflineTransferManager... which is the method code.
		 */	
		static final int TRANSACTION_getOfflineTransferManager = IBinder.FIRST_CALL_TRANSACTION + 8;
		
		/**
		 * The TRANSACTION defination of getSipPhoneManager... which is the method code.
		 */
		static final int TRANSACTION_getSipPhoneManager = IBinder.FIRST_CALL_TRANSACTION + 9;
		
		/**
		 * The TRANSACTION defination of getConferenceManager... which is the method code.
		 */	
		static final int TRANSACTION_getConferenceManager = IBinder.FIRST_CALL_TRANSACTION + 10;
		
		/**
		 * The TRANSACTION defination of getCallerDisplayManager... which is the method code.
		 */	
		static final int TRANSACTION_getCallerDisplayManager = IBinder.FIRST_CALL_TRANSACTION + 11;
		
		/**
		 * The TRANSACTION defination of isStarted... which is the method code.
		 */	
		static final int TRANSACTION_isStarted = IBinder.FIRST_CALL_TRANSACTION + 12;
		/**
		 * Shared by Stub and Proxy through the same constant, so a value changed here changes both
		 * sides consistently within one build.
		 */
		static final int TRANSACTION_getVersionManager = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_getTopContactManager = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_getChatRoomManager = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_getPublicAccountManager = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_getFriendManager = IBinder.FIRST_CALL_TRANSACTION + 17;
		/**
		 * Offset 18 sits between getFriendManager (17) and getAppManager (19); a new method should
		 * take an unused offset rather than shift these.
		 */
		static final int TRANSACTION_getNewOrgManager = IBinder.FIRST_CALL_TRANSACTION + 18;
		static final int TRANSACTION_getAppManager = IBinder.FIRST_CALL_TRANSACTION + 19;
		static final int TRANSACTION_getRichMessageManager = IBinder.FIRST_CALL_TRANSACTION + 20;
		/**
		 * Offsets 21 and 22 belong to the two app-state flags, both answered with an int rather
		 * than a binder.
		 */
		static final int TRANSACTION_isAppOnForeground = IBinder.FIRST_CALL_TRANSACTION + 21;
		static final int TRANSACTION_isApplicationBroughtToBackground = IBinder.FIRST_CALL_TRANSACTION + 22;
		/**
		 * Highest code in use; any code above it reaches super.onTransact, so a new method added
		 * here would take offset 24 and needs both a Stub case and a Proxy method using it.
		 */
		static final int TRANSACTION_getScheduleManager = IBinder.FIRST_CALL_TRANSACTION + 23;
		
	}

}
