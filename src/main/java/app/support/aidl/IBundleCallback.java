/*
 * Binder callback interface through which another process can deliver a Bundle, or a string result
 * with an int code. The nested stub receives each incoming transaction, checks its interface
 * token, unpacks the arguments from the Parcel and passes them to the abstract methods that a
 * subclass implements. The file defines only the receiving side; the sender must write the same
 * token, codes and argument order.
 */
package app.support.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBundleCallback extends IInterface {

    void onBundle(Bundle bundle) throws RemoteException;

    void onResult(String result, int code) throws RemoteException;

    abstract class IBundleCallbackStub extends Binder implements IBundleCallback {

        /**
         * Interface token: enforceInterface rejects any parcel that does not carry this exact
         * string, so both processes must use the same value.
         */
        private static final String DESCRIPTOR = "com.wetek.wbcotalibrary.aidl.IBundleCallbackTest";

        /**
         * Transaction codes select the method to call; the sender must number onBundle as 1 and
         * onResult as 2.
         */
        static final int TRANSACTION_onBundle = 1;
        static final int TRANSACTION_onResult = 2;

        public IBundleCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onBundle: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle bundle = null;
                    // An int flag comes before the Bundle: 0 means the sender passed null and no
                    // Bundle data follows; any other value means a Bundle follows.
                    if (0 != data.readInt()) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    onBundle(bundle);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // The string is read before the int, so the sender must write the result first
                    // and then the code.
                    String result = data.readString();
                    int resultCode = data.readInt();
                    onResult(result, resultCode);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not recognise.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
    }
}
