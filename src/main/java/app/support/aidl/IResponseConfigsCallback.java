/*
 * Binder callback that receives a service's configuration answer: whether support configs exist, a
 * version number, whether local use is allowed and, in the extended form, whether scheduling is
 * possible. The nested stub checks the interface token on each incoming transaction, unpacks the
 * ints from the Parcel and calls the matching abstract method that a subclass implements. Neither
 * callback method declares RemoteException. Only the receiving side is defined here, so the sender
 * must match the token, the codes and the argument order.
 */
package app.support.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResponseConfigsCallback extends IInterface {

    void onConfigs(boolean haveSupportConfigs,
                   int version,
                   boolean isLocalAllowed);

    void onConfigsExtended(boolean haveSupportConfigs,
                           int version,
                           boolean isLocalAllowed,
                           boolean canSchedule);

    abstract class IResponseConfigsCallbackStub
            extends Binder
            implements IResponseConfigsCallback {

        /**
         * Interface token: enforceInterface on each transaction rejects parcels that carry any
         * other string.
         */
        private static final String DESCRIPTOR =
                "com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback";

        /**
         * The extended callback uses code 1 and the plain callback uses code 2, so a sender that
         * numbers them the other way calls the wrong method and the arguments are read out of
         * step.
         */
        static final int TRANSACTION_onConfigsExtended = 1;
        static final int TRANSACTION_onConfigs = 2;

        public IResponseConfigsCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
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
                case TRANSACTION_onConfigs: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean haveSupportConfigs;
                    // Booleans arrive as ints: 0 becomes false and any other value becomes true,
                    // so a sent 1 or 5 both become true.
                    haveSupportConfigs = 0 != data.readInt();
                    // Read in this order: haveSupportConfigs, then version, then isLocalAllowed,
                    // which is the order in which the sender must write them.
                    int version = data.readInt();
                    boolean isLocalAllowed = 0 != data.readInt();
                    onConfigs(haveSupportConfigs, version, isLocalAllowed);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onConfigsExtended: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean haveSupportConfigs;
                    // The four ints are read in this order: haveSupportConfigs, version,
                    // isLocalAllowed, canSchedule. The sender must write them in the same order.
                    haveSupportConfigs = 0 != data.readInt();
                    int version = data.readInt();
                    boolean isLocalAllowed = 0 != data.readInt();
                    boolean canSchedule = 0 != data.readInt();
                    onConfigsExtended(haveSupportConfigs, version, isLocalAllowed, canSchedule);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not handled here, such as 3, go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

    }
}
