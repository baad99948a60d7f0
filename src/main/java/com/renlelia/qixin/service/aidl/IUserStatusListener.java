/*
 * Binder callback that delivers a status change as two strings, the old status and then the new
 * one. A client implements Stub, and the sending side calls it through a Proxy obtained from
 * asInterface. The Proxy writes the interface token and both strings, and onTransact checks the
 * token, reads the strings in the same order and calls onUserStatusChanged. The transaction uses
 * flags 0, so the caller blocks until the handler finishes.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUserStatusListener extends IInterface {

    public abstract void onUserStatusChanged(String oldStatus, String newStatus) throws RemoteException;

    public static abstract class Stub extends Binder implements IUserStatusListener {
        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IUserStatusListener";

        /**
         * This is the single call code. onTransact passes any other code to Binder, which also
         * answers INTERFACE_TRANSACTION with the descriptor.
         */
        static final int TRANSACTION_onUserStatusChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IUserStatusListener interface,
         * generating a proxy if needed.
         */
        public static IUserStatusListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IUserStatusListener))) {
                return ((IUserStatusListener) iin);
            }
            // The Proxy is only needed when obj belongs to another process. A local Stub is
            // returned as is, so its calls run directly.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_onUserStatusChanged: {
                data.enforceInterface(DESCRIPTOR);
                // Both values are strings, so only their order tells oldStatus from newStatus. The
                // Proxy writes the old status first, and it is read first here.
                String oldStatus = data.readString();
                String newStatus = data.readString();
                this.onUserStatusChanged(oldStatus, newStatus);
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IUserStatusListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onUserStatusChanged(String oldStatus, String newStatus) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(oldStatus);
                    _data.writeString(newStatus);
                    mRemote.transact(Stub.TRANSACTION_onUserStatusChanged, _data, _reply, 0);
                    // Rethrows an exception the handler reported through the reply parcel. The
                    // parcels are recycled in finally whether or not it throws.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
