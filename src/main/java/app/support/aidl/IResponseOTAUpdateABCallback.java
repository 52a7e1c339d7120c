/*
 * Binder callback for an A/B OTA update, reporting when it starts, its progress, completion, or an
 * error code. The stub receives transactions in the target process, checks the interface token and
 * calls the abstract methods. The proxy, which asInterface returns for a binder in another
 * process, packs each call into a Parcel and sends it through transact. If transact returns false,
 * the proxy passes the call to a static default implementation when one has been set. Stub and
 * proxy share the descriptor and transaction codes, so they always agree on both.
 */
package app.support.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResponseOTAUpdateABCallback extends IInterface {

    void onStarted() throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    void onComplete() throws RemoteException;

    void onError(int errorCode);

    abstract class IResponseOTAUpdateABCallbackStub extends Binder implements IResponseOTAUpdateABCallback {

        /**
         * Shared by stub and proxy: the proxy writes it as the interface token and the stub's
         * enforceInterface checks it.
         */
        private static final String DESCRIPTOR =
                "com.wetek.wbcotalibrary.aidl.IResponseOTAUpdateABCallback";

        /**
         * The codes are not in the order the interface declares its methods: onError is 3 and
         * onComplete is 4. Any sender outside this file must use the same numbers.
         */
        static final int TRANSACTION_onStarted = 1;
        static final int TRANSACTION_onProgress = 2;
        static final int TRANSACTION_onError = 3;
        static final int TRANSACTION_onComplete = 4;

        public IResponseOTAUpdateABCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the proxy's static fallback, which stays null until something assigns
         * sDefaultImpl.
         */
        public static IResponseOTAUpdateABCallback getDefaultImpl() {
            return IResponseOTAUpdateABCallbackProxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onStarted: {
                    data.enforceInterface(DESCRIPTOR);
                    // onStarted carries no arguments, so only the token is read before the call.
                    onStarted();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // The progress int is the only value after the token, in the same position
                    // where the proxy's onProgress writes it.
                    int progress = data.readInt();
                    onProgress(progress);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onError: {
                    data.enforceInterface(DESCRIPTOR);
                    int errorCode = data.readInt();
                    onError(errorCode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    onComplete();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * A null binder gives null. A binder in the same process that returns a local object for
         * this descriptor is returned directly with no parceling. Any other binder is wrapped in a
         * proxy that sends every call through transact.
         */
        public static IResponseOTAUpdateABCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IResponseOTAUpdateABCallback) {
                return (IResponseOTAUpdateABCallback) iInterface;
            }
            return new IResponseOTAUpdateABCallbackProxy(binder);
        }

        private static class IResponseOTAUpdateABCallbackProxy implements IResponseOTAUpdateABCallback {

            /**
             * Static, so one fallback is shared by all proxies. It is used only when transact
             * returns false, and only if it has been set.
             */
            public static IResponseOTAUpdateABCallback sDefaultImpl;

            /**
             * The binder that receives every transact; asBinder returns it, so the proxy is
             * identified with the remote object rather than with itself.
             */
            private IBinder remote;

            IResponseOTAUpdateABCallbackProxy(IBinder iBinder) {
                remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onStarted() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first because the stub's enforceInterface reads it
                    // before anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status =
                            remote.transact(TRANSACTION_onStarted, data, reply, 0);
                    // transact returns false when the remote side did not handle the code. If a
                    // default implementation exists, it receives the call instead, and the empty
                    // reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onStarted();
                        return;
                    }
                    // Throws again here, on the caller's side, any exception the stub wrote into
                    // the reply. In the normal case the stub writes writeNoException and this call
                    // returns quietly.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The progress value follows the token, and the stub reads it in that same
                    // position.
                    data.writeInt(progress);
                    boolean _status =
                            remote.transact(TRANSACTION_onProgress, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onProgress(progress);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onComplete() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sent with code 4; the stub's switch maps 4 to onComplete.
                    boolean _status =
                            remote.transact(TRANSACTION_onComplete, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onComplete();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onError(int errorCode) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The error code follows the token, and the stub reads it in that same
                    // position before calling onError.
                    data.writeInt(errorCode);
                    boolean _status =
                            remote.transact(TRANSACTION_onError, data, reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onError(errorCode);
                        return;
                    }
                    reply.readException();
                } catch (RemoteException e) {
                    // onError declares no RemoteException, so a failed call is only printed.
                    e.printStackTrace();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

        }

    }

}
