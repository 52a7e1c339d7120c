/*
 * Defines a seven-call binder contract for starting updates and registering update callbacks, with
 * both sides of the wire. Stub is the server base and Proxy the client. A Proxy method writes the
 * descriptor token and its arguments in a fixed order and sends a code from 1 to 7. onTransact
 * checks the token, reads the arguments back in the same order, calls the matching abstract method
 * and writes a no-exception marker, plus an int for getStatus. Callbacks travel as strong binders
 * and are turned back into interfaces by their own stubs' asInterface. When a transaction comes
 * back unhandled, Proxy calls go to the static defaultImpl if one is set.
 */
package app.support.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OtaService extends IInterface {
    public static abstract class Stub extends Binder implements OtaService {

        /**
         * A null binder gives null. A binder that Stub's constructor attached in this process is
         * returned as itself; any other binder is wrapped in a new Proxy.
         */
        public static OtaService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
            if (queryLocalInterface != null && (queryLocalInterface instanceof OtaService)) {
                return (OtaService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Reads the shared fallback field in Proxy, which is null unless assigned.
         */
        public static OtaService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * attachInterface records this object under the descriptor, which is what lets asInterface
         * find it through queryLocalInterface in the same process.
         */
        public Stub() {
            attachInterface(this, "com.wetek.wbcotalibrary.aidl.IWBCOTAService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // wipe starts false on every call. Any nonzero int makes it true, so the
                // Proxy's 1 and 0 map to true and false.
                boolean wipe = false;
                switch (code) {
                    case 1:
                        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                        registerClient(IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 2:
                        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                        // Read order is string, int flag, update-callback binder, AB-callback
                        // binder, matching exactly what startUpdateWithCallback in Proxy writes.
                        String url = data.readString();
                        if (data.readInt() != 0) {
                            wipe = true;
                        }
                        // Java evaluates arguments left to right, so the first readStrongBinder
                        // becomes the update callback and the second the AB callback; reordering
                        // these reads would cross them.
                        startUpdateWithCallback(url, wipe, IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub.asInterface(data.readStrongBinder()), IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 3:
                        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                        String path = data.readString();
                        if (data.readInt() != 0) {
                            wipe = true;
                        }
                        // Unlike code 2, this request carries a single callback binder after the
                        // flag.
                        startUpdate(path, wipe, IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 4:
                        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                        // Two binders are read in the order registerClientWithCallback writes
                        // them: update callback first, AB callback second.
                        registerClientWithCallback(IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub.asInterface(data.readStrongBinder()), IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 5:
                        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                        addCallback(IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 6:
                        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                        removeCallback(IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub.asInterface(data.readStrongBinder()));
                        reply.writeNoException();
                        return true;
                    case 7:
                        data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                        // The no-exception marker precedes the int, and Proxy.getStatus reads them
                        // in that same order.
                        int status = getStatus();
                        reply.writeNoException();
                        reply.writeInt(status);
                        return true;
                    default:
                        // Unknown codes go to Binder.onTransact. When it returns false, the
                        // caller's transact also returns false, which is what triggers the Proxy
                        // fallback to defaultImpl.
                        return super.onTransact(code, data, reply, flags);
                }
            } else {
                reply.writeString("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                return true;
            }
        }

        /**
         * Client-side marshaller; each method performs one blocking transact with flags 0 and
         * recycles both parcels in finally.
         */
        private static class Proxy implements OtaService {
            /**
             * Public, static and mutable, so one value is shared by every Proxy in the process and
             * is reachable through Stub.getDefaultImpl.
             */
            public static OtaService defaultImpl;

            private IBinder remote;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public void registerClient(IResponseOTAUpdateCallback iResponseOTAUpdateCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    IBinder iBinder = null;
                    if (iResponseOTAUpdateCallback != null) {
                        iBinder = iResponseOTAUpdateCallback.asBinder();
                    }
                    p.writeStrongBinder(iBinder);
                    // Code 1 matches case 1 in onTransact, which reads exactly one binder.
                    if (!this.remote.transact(1, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerClient(iResponseOTAUpdateCallback);
                        return;
                    }
                    p2.readException();

                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void registerClientWithCallback(IResponseOTAUpdateCallback iResponseOTAUpdateCallback, IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    IBinder iBinder = null;
                    // The update callback is written first and the AB callback second; either one
                    // may be null and is then sent as a null binder.
                    p.writeStrongBinder(iResponseOTAUpdateCallback != null ? iResponseOTAUpdateCallback.asBinder() : null);
                    if (iResponseOTAUpdateABCallback != null) {
                        iBinder = iResponseOTAUpdateABCallback.asBinder();
                    }
                    p.writeStrongBinder(iBinder);
                    // Code 4 pairs with case 4, which reads the two binders in this order.
                    if (!this.remote.transact(4, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerClientWithCallback(iResponseOTAUpdateCallback, iResponseOTAUpdateABCallback);
                        return;
                    }
                    p2.readException();

                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void startUpdate(String path, boolean wipe, IResponseOTAUpdateCallback iResponseOTAUpdateCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    p.writeString(path);
                    // The boolean crosses as 1 or 0; the Stub treats any nonzero int as true.
                    p.writeInt(wipe ? 1 : 0);
                    p.writeStrongBinder(iResponseOTAUpdateCallback != null ? iResponseOTAUpdateCallback.asBinder() : null);
                    // Code 3 belongs to startUpdate and code 2 to startUpdateWithCallback. The
                    // codes do not follow the interface's declaration order, and only the numbers
                    // have to agree between the two sides.
                    if (!this.remote.transact(3, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().startUpdate(path, wipe, iResponseOTAUpdateCallback);
                        return;
                    }
                    p2.readException();

                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void startUpdateWithCallback(String url, boolean wipe, IResponseOTAUpdateCallback iResponseOTAUpdateCallback, IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    p.writeString(url);
                    p.writeInt(wipe ? 1 : 0);
                    p.writeStrongBinder(iResponseOTAUpdateCallback != null ? iResponseOTAUpdateCallback.asBinder() : null);
                    // The second binder is what the Stub hands to startUpdateWithCallback as the
                    // AB callback.
                    p.writeStrongBinder(iResponseOTAUpdateABCallback != null ? iResponseOTAUpdateABCallback.asBinder() : null);
                    if (!this.remote.transact(2, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().startUpdateWithCallback(url, wipe, iResponseOTAUpdateCallback, iResponseOTAUpdateABCallback);
                        return;
                    }
                    p2.readException();

                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void addCallback(IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    IBinder iBinder = null;
                    if (iResponseOTAUpdateABCallback != null) {
                        iBinder = iResponseOTAUpdateABCallback.asBinder();
                    }
                    p.writeStrongBinder(iBinder);
                    // addCallback uses code 5 and removeCallback code 6; both send one AB-callback
                    // binder, which the server can use to find an earlier registration.
                    if (!this.remote.transact(5, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().addCallback(iResponseOTAUpdateABCallback);
                        return;
                    }
                    p2.readException();
                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void removeCallback(IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    IBinder iBinder = null;
                    if (iResponseOTAUpdateABCallback != null) {
                        iBinder = iResponseOTAUpdateABCallback.asBinder();
                    }
                    p.writeStrongBinder(iBinder);
                    if (!this.remote.transact(6, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().removeCallback(iResponseOTAUpdateABCallback);
                        return;
                    }
                    p2.readException();
                } finally {
                    p2.recycle();
                    p.recycle();
                }

            }

            @Override
            public int getStatus() throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTAService");
                    // The condition is inverted compared with the void methods. If the remote
                    // handled code 7, or no fallback exists, the reply is read as an exception
                    // marker and then the status int. Only an unhandled transaction with a
                    // fallback set delegates to defaultImpl.
                    if (this.remote.transact(7, p, p2, 0) || Stub.getDefaultImpl() == null) {
                        p2.readException();
                        return p2.readInt();
                    }
                    return Stub.getDefaultImpl().getStatus();

                } finally {
                    p2.recycle();
                    p.recycle();
                }

            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this proxy through another parcel
                // sends the original remote reference, not a new one.
                return remote;
            }
        }
    }

    /**
     * Codes on the wire are registerClient 1, startUpdateWithCallback 2, startUpdate 3,
     * registerClientWithCallback 4, addCallback 5, removeCallback 6 and getStatus 7.
     */
    void registerClient(IResponseOTAUpdateCallback iResponseOTAUpdateCallback) throws RemoteException;

    void registerClientWithCallback(IResponseOTAUpdateCallback iResponseOTAUpdateCallback, IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException;

    void startUpdate(String path, boolean wipe, IResponseOTAUpdateCallback iResponseOTAUpdateCallback) throws RemoteException;

    void startUpdateWithCallback(String url, boolean wipe, IResponseOTAUpdateCallback iResponseOTAUpdateCallback, IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException;

    void addCallback(IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException;

    void removeCallback(IResponseOTAUpdateABCallback iResponseOTAUpdateABCallback) throws RemoteException;

    int getStatus() throws RemoteException;
}
