/*
 * Binder interface with a single call that returns an ICallerDisplayManager. Stub is the service
 * side: asInterface gives callers either the local object or a Proxy. The Proxy writes the
 * interface token and sends code FIRST_CALL_TRANSACTION + 0, and onTransact checks that token,
 * calls getCallerDisplayManager and writes the result's binder. The manager travels as a strong
 * binder, so the caller receives a live reference to the service object.
 */
package com.renlelia.qixin.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallerDisplayService extends IInterface {

    public ICallerDisplayManager getCallerDisplayManager() throws RemoteException;

    public static abstract class Stub extends Binder implements ICallerDisplayService {
        /**
         * Both sides must use the same descriptor. The Proxy writes it as the interface token, and
         * enforceInterface checks it, throwing SecurityException on a mismatch.
         */
        private static final String DESCRIPTOR = "com.renlelia.qixin.service.aidl.ICallerDisplayService";

        static final int TRANSACTION_getCallerDisplayManager = IBinder.FIRST_CALL_TRANSACTION + 0;

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICallerDisplayService interface,
         * generating a proxy if needed.
         */
        public static ICallerDisplayService asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns the attached Stub only when obj lives in this process,
            // so callers in the same process skip marshalling.
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ICallerDisplayService))) {
                return ((ICallerDisplayService) iin);
            }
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
            case TRANSACTION_getCallerDisplayManager: {
                data.enforceInterface(DESCRIPTOR);
                ICallerDisplayManager _result = this.getCallerDisplayManager();
                reply.writeNoException();
                // A null manager is sent as a null binder, and asInterface on the receiving side
                // turns it back into null.
                reply.writeStrongBinder((((_result != null)) ? (_result.asBinder()) : (null)));
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICallerDisplayService {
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
            public ICallerDisplayManager getCallerDisplayManager()
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ICallerDisplayManager _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCallerDisplayManager, _data, _reply, 0);
                    // readException rethrows an exception written by the service before the binder
                    // is read. The finally block recycles both parcels on every path.
                    _reply.readException();
                    _result = ICallerDisplayManager.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
