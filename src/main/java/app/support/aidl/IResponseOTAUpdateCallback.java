/*
 * Binder callback for an OTA update, delivering a result Bundle when the update completes,
 * percentage progress, and text messages with an int code. The stub checks the interface token on
 * each incoming transaction, unpacks its arguments and calls the abstract methods. The proxy
 * returned by asInterface for a remote binder writes the same token, codes and argument order and
 * sends each call through transact. When transact returns false, the proxy passes the call to the
 * static default implementation if one has been set. Stub and proxy share one descriptor, so both
 * sides of this file always stay in step.
 */
package app.support.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResponseOTAUpdateCallback extends IInterface {

    void onComplete(Bundle inResult) throws RemoteException;

    void onProgress(int progressPercent) throws RemoteException;

    void onMessage(String msg, int code) throws RemoteException;


    abstract class IResponseOTAUpdateCallbackStub extends Binder implements
            IResponseOTAUpdateCallback {

        /**
         * Written by the proxy as the interface token and checked by the stub's enforceInterface.
         */
        private static final String DESCRIPTOR =
                "com.wetek.wbcotalibrary.aidl.IResponseOTAUpdateCallback";

        /**
         * Here onComplete is code 1, onProgress is 2 and onMessage is 3; any sender outside this
         * file must use the same numbers.
         */
        static final int TRANSACTION_onComplete = 1;
        static final int TRANSACTION_onProgress = 2;
        static final int TRANSACTION_onMessage = 3;

        public IResponseOTAUpdateCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onComplete: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result;
                    // A leading int of 0 means the proxy sent a null Bundle; otherwise the Bundle
                    // data follows and is rebuilt through Bundle.CREATOR.
                    if (0 != data.readInt()) {
                        result = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        result = null;
                    }
                    onComplete(result);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int progressPercent;
                    progressPercent = data.readInt();
                    onProgress(progressPercent);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    String msg;
                    // The string is read before the int, in the same order as the proxy's
                    // onMessage writes them.
                    msg = data.readString();
                    int value;
                    value = data.readInt();
                    onMessage(msg, value);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Returns the proxy's static fallback, which is null until something assigns sDefaultImpl.
         */
        public static IResponseOTAUpdateCallback getDefaultImpl() {
            return IResponseOTAUpdateCallbackProxy.sDefaultImpl;
        }

        /**
         * A null binder gives null. A same-process binder that returns a local object for this
         * descriptor is used directly, and any other binder is wrapped in a proxy.
         */
        public static IResponseOTAUpdateCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iInterface =
                    obj.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null)
                    && (iInterface instanceof IResponseOTAUpdateCallback))) {
                return ((IResponseOTAUpdateCallback) iInterface);
            }
            return new IResponseOTAUpdateCallbackProxy(obj);
        }

        private static class IResponseOTAUpdateCallbackProxy
                implements
                IResponseOTAUpdateCallback {

            /**
             * Static fallback shared by all proxies; it is called only when transact reports that
             * the remote side did not handle the code.
             */
            public static IResponseOTAUpdateCallback sDefaultImpl;

            /**
             * Target of every transact; asBinder returns it.
             */
            private IBinder remote;

            IResponseOTAUpdateCallbackProxy(IBinder iBinder) {
                remote = iBinder;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onComplete(Bundle inResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes a presence flag before the Bundle, matching the stub's check: 1
                    // followed by the Bundle's data, or 0 alone for null.
                    if ((inResult != null)) {
                        data.writeInt(1);
                        inResult.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean _status =
                            remote.transact(TRANSACTION_onComplete, data,
                                    reply, 0);
                    // When transact returns false and a default implementation exists, the same
                    // Bundle goes to it and the reply is not read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onComplete(inResult);
                        return;
                    }
                    // Throws again on the caller's side any exception the stub wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int progressPercent) throws RemoteException {
                Parcel data = Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The percentage follows the token, where the stub's onProgress case reads it.
                    data.writeInt(progressPercent);
                    boolean _status =
                            remote.transact(TRANSACTION_onProgress, data,
                                    reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onProgress(progressPercent);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessage(String msg, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // String first, then code: the stub reads them in this order into msg and
                    // value.
                    data.writeString(msg);
                    data.writeInt(code);
                    boolean _status =
                            remote.transact(TRANSACTION_onMessage, data,
                                    reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().onMessage(msg, code);
                        return;
                    }
                    // Passes any exception that the stub reported in the reply back to the caller
                    // of onMessage.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

}
