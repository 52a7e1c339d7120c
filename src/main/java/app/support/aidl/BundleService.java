/*
 * Defines a binder IPC contract with five void calls, plus the client side that sends them to a
 * remote process. asInterface turns an IBinder into a BundleService. It returns the in-process
 * object when the binder holds one under the descriptor string, and otherwise wraps the binder in
 * Proxy. Each Proxy method writes the descriptor token and its arguments into a request Parcel and
 * sends a numbered transaction: 1 register, 2 unregister, 3 sendBundleInfo, 4 setProperty, 5
 * clear. It then rethrows any exception the server wrote into the reply. If transact reports the
 * code as unhandled and the static defaultImpl is set, the call goes to that object instead.
 */
package app.support.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BundleService extends IInterface {
    public static abstract class Stub extends Binder implements BundleService {

        /**
         * Returns the static fallback held in Proxy, which stays null until something assigns it;
         * every Proxy method consults it when a transaction is not handled.
         */
        public static BundleService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        /**
         * A null binder yields null instead of a proxy. A same-process binder that registered
         * itself under the descriptor is returned directly, so its calls skip parceling entirely.
         */
        public static BundleService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
            if (queryLocalInterface != null && (queryLocalInterface instanceof BundleService)) {
                return (BundleService) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Client-side marshaller: it holds only the remote IBinder, and every call is a
         * synchronous transact with flags 0, so the caller blocks until the reply arrives.
         */
        private static class Proxy implements BundleService {
            public static BundleService defaultImpl;

            private IBinder remote;

            Proxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendBundleInfo(int i, String str) throws RemoteException {
                // p is the request and p2 the reply; both come from the Parcel pool and are
                // recycled in finally, even when transact or readException throws.
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    p.writeInt(i);
                    p.writeString(str);
                    // transact returns false when the remote did not handle code 3; with a
                    // fallback set, the call is repeated on it and the empty reply is never read.
                    // With no fallback, control falls through to readException.
                    if (!this.remote.transact(3, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendBundleInfo(i, str);
                        return;
                    }
                    // Rethrows an exception the server wrote into the reply; if the reply carries
                    // none, the call returns normally.
                    p2.readException();
                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void registerListener(IResponseConfigsCallback iResponseConfigsCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    // A null listener is sent as a null binder instead of failing locally, so the
                    // server receives null.
                    IBinder iBinder = null;
                    if (iResponseConfigsCallback != null) {
                        iBinder = iResponseConfigsCallback.asBinder();
                    }
                    p.writeStrongBinder(iBinder);
                    // Code 1 is registerListener; the same listener binder must be passed to
                    // unregisterListener under code 2 for the server to match it.
                    if (!this.remote.transact(1, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerListener(iResponseConfigsCallback);
                        return;
                    }
                    p2.readException();

                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void unregisterListener(IResponseConfigsCallback iResponseConfigsCallback) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    IBinder iBinder = null;
                    if (iResponseConfigsCallback != null) {
                        iBinder = iResponseConfigsCallback.asBinder();
                    }
                    p.writeStrongBinder(iBinder);
                    if (!this.remote.transact(2, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().unregisterListener(iResponseConfigsCallback);
                        return;
                    }
                    p2.readException();
                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void setProperty(String str, String str2) throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    // The two strings are written in argument order, and the server must read them
                    // back in that same order or key and value swap.
                    p.writeString(str);
                    p.writeString(str2);
                    if (!this.remote.transact(4, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setProperty(str, str2);
                        return;
                    }
                    p2.readException();
                } finally {
                    p2.recycle();
                    p.recycle();
                }
            }

            @Override
            public void clear() throws RemoteException {
                Parcel p = Parcel.obtain();
                Parcel p2 = Parcel.obtain();
                try {
                    p.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                    // clear carries only the interface token, so the request has no payload beyond
                    // it.
                    if (!this.remote.transact(5, p, p2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().clear();
                        return;
                    }
                    p2.readException();
                } finally {
                    p2.recycle();
                    p.recycle();
                }

            }
        }
    }

    void sendBundleInfo(int i, String str) throws RemoteException;

    void registerListener(IResponseConfigsCallback iResponseConfigsCallback) throws RemoteException;

    void unregisterListener(IResponseConfigsCallback iResponseConfigsCallback) throws RemoteException;

    void setProperty(String str, String str2) throws RemoteException;

    void clear() throws RemoteException;
}
