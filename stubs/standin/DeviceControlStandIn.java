/*
 * Stand-in for the device-control app (com.android.devicecontrol) and its OTA operations service,
 * which the updater binds before anything else. It is a plain Binder answering BundleService's
 * codes: 1 registerListener answers the listener at once with its configs (onConfigsExtended when
 * the property can_schedule is set, else onConfigs), 2 unregisterListener, 4 setProperty and
 * 5 clear. The configs come from its properties: enabled, update_type, local_allowed and
 * can_schedule.
 */
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

import ps.hadara.otaupdate.R;

import static org.robolectric.Shadows.shadowOf;

public class DeviceControlStandIn extends Binder {

    private static final String DESCRIPTOR = "com.wetek.wbcotalibrary.aidl.IWBCOTABundleService";
    private static final String CONFIGS_CALLBACK = "com.wetek.wbcotalibrary.aidl.IResponseConfigsCallback";

    private final Map<String, String> properties = new HashMap<>();

    /**
     * Makes the updater's bind to the device-control service reach a new stand-in.
     */
    public static DeviceControlStandIn install(Application application) {
        DeviceControlStandIn service = new DeviceControlStandIn();
        ComponentName component = new ComponentName(application.getString(R.string.device_control_package),
                "com.android.devicecontrol.services.OTAOperationsService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.wbc.ACTION_OTA").setComponent(component), component, service);
        return service;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                data.enforceInterface(DESCRIPTOR);
                answer(data.readStrongBinder());
                break;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                data.readStrongBinder();
                break;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                properties.put(data.readString(), data.readString());
                break;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                properties.clear();
                break;
            default:
                return super.onTransact(code, data, reply, flags);
        }
        reply.writeNoException();
        return true;
    }

    private void answer(IBinder listener) throws RemoteException {
        boolean extended = properties.containsKey("can_schedule");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CONFIGS_CALLBACK);
            data.writeInt(flag("enabled"));
            data.writeInt(Integer.parseInt(properties.getOrDefault("update_type", "0")));
            data.writeInt(flag("local_allowed"));
            if (extended) {
                data.writeInt(flag("can_schedule"));
            }
            listener.transact(extended ? 1 : 2, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private int flag(String name) {
        return Boolean.parseBoolean(properties.get(name)) ? 1 : 0;
    }
}
