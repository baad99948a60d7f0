/*
 * Binder callback through which ScheduleManager tells clients that a schedule changed, passing an
 * id and an action code. A client implements Stub and registers it, and the service holds it as a
 * Proxy. The Proxy writes the token, the id and then the action code, and Stub.onTransact reads
 * them back in that same order before calling onScheduleChanged. Because the call is made with
 * flags 0, the sender waits until the client's handler returns.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScheduleListener extends IInterface {
    public abstract void onScheduleChanged(String schedule_id, int actionType) throws RemoteException;

    public static abstract class Stub extends Binder implements IScheduleListener {

        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.IScheduleListener";

        /**
         * This is the only call code. Any other code falls through to Binder's default handling in
         * onTransact.
         */
        static final int TRANSACTION_onScheduleChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IScheduleListener interface,
         * generating a proxy if needed.
         */
        public static IScheduleListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IScheduleListener))) {
                return ((IScheduleListener) iin);
            }
            // A binder from another process is wrapped in a Proxy, so every onScheduleChanged call
            // on it is marshalled into a transaction.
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
            case TRANSACTION_onScheduleChanged: {
                data.enforceInterface(DESCRIPTOR);
                // The reads must follow the Proxy's write order, a string and then an int.
                // Changing the order on one side only would misread the data.
                String schedule_id = data.readString();
                int actionType = data.readInt();
                this.onScheduleChanged(schedule_id, actionType);
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IScheduleListener {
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
            public void onScheduleChanged(String schedule_id, int actionType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(schedule_id);
                    _data.writeInt(actionType);
                    mRemote.transact(Stub.TRANSACTION_onScheduleChanged, _data, _reply, 0);
                    // Because this is a two-way call, an exception written by the client's
                    // onTransact comes back here and is rethrown to the broadcaster, where
                    // ScheduleManager catches RemoteException.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
