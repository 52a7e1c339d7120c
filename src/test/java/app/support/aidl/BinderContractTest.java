/*
 * Checks under Robolectric that the binder interfaces carry their calls correctly through parcels.
 * OtaService and the two callback interfaces are driven through their Proxy classes, with remote()
 * placed between proxy and stub so every call is written to a Parcel and read back. The calls list
 * records, in order, what each stub received. The bundle service proxy is checked against a
 * hand-written receiver that reads raw parcels. The bundle callback stub is checked against
 * hand-written parcels from send.
 */
package app.support.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class BinderContractTest {

    /**
     * Shared by the stubs of one test; JUnit creates a new instance for each test, so each test
     * starts with it empty.
     */
    private final List<String> calls = new ArrayList<>();

    /** Forwards every transaction, so asInterface must wrap it in the Proxy */
    private static IBinder remote(Binder receiver) {
        // A bare Binder has no local interface attached, so asInterface can't find the stub
        // in-process and must build a Proxy. transact then carries the parcels on to the real
        // stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return receiver.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * Records each callback with its arguments; a null bundle shows up as null in the text.
     */
    private final IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub updateCallback =
            new IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub() {
                @Override
                public void onComplete(Bundle result) {
                    calls.add("onComplete " + (result == null ? null : result.getString("JSON_RESPONSE")));
                }

                @Override
                public void onProgress(int percent) {
                    calls.add("onProgress " + percent);
                }

                @Override
                public void onMessage(String message, int code) {
                    calls.add("onMessage " + message + " " + code);
                }
            };

    /**
     * Its progress is recorded as onProgressAB to keep it apart from the update callback's
     * onProgress.
     */
    private final IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub abCallback =
            new IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub() {
                @Override
                public void onStarted() {
                    calls.add("onStarted");
                }

                @Override
                public void onProgress(int progress) {
                    calls.add("onProgressAB " + progress);
                }

                @Override
                public void onComplete() {
                    calls.add("onCompleteAB");
                }

                @Override
                public void onError(int errorCode) {
                    calls.add("onError " + errorCode);
                }
            };

    /**
     * Tells callbacks apart by binder identity. The expected lists rely on a callback sent through
     * a parcel in-process coming back with asBinder giving the original stub, and on null arriving
     * as null.
     */
    private String name(IInterface callback) {
        return callback == null ? "null" : callback.asBinder() == updateCallback ? "update"
                : callback.asBinder() == abCallback ? "ab" : "other";
    }

    @Test
    public void otaServiceProxyReachesItsStubWithItsArguments() throws Exception {
        // Records each call with its arguments; getStatus answers a fixed 4 to check that an int
        // reply comes back.
        OtaService stub = new OtaService.Stub() {
            @Override
            public void registerClient(IResponseOTAUpdateCallback callback) {
                calls.add("registerClient " + name(callback));
            }

            @Override
            public void registerClientWithCallback(IResponseOTAUpdateCallback callback, IResponseOTAUpdateABCallback ab) {
                calls.add("registerClientWithCallback " + name(callback) + " " + name(ab));
            }

            @Override
            public void startUpdate(String path, boolean wipe, IResponseOTAUpdateCallback callback) {
                calls.add("startUpdate " + path + " " + wipe + " " + name(callback));
            }

            @Override
            public void startUpdateWithCallback(String url, boolean wipe, IResponseOTAUpdateCallback callback, IResponseOTAUpdateABCallback ab) {
                calls.add("startUpdateWithCallback " + url + " " + wipe + " " + name(callback) + " " + name(ab));
            }

            @Override
            public void addCallback(IResponseOTAUpdateABCallback ab) {
                calls.add("addCallback " + name(ab));
            }

            @Override
            public void removeCallback(IResponseOTAUpdateABCallback ab) {
                calls.add("removeCallback " + name(ab));
            }

            @Override
            public int getStatus() {
                return 4;
            }
        };
        // The cast works because an AIDL Stub extends Binder.
        OtaService proxy = OtaService.Stub.asInterface(remote((Binder) stub));
        // Proves the calls below go through the Proxy and its parcels rather than straight to the
        // stub.
        assertFalse(proxy instanceof OtaService.Stub);

        proxy.registerClient(updateCallback);
        proxy.startUpdateWithCallback("http://host/DB-J1.zip", true, updateCallback, abCallback);
        proxy.startUpdate("/sdcard/DB-J1.zip", false, updateCallback);
        // A null callback must arrive as null rather than fail in the proxy.
        proxy.registerClientWithCallback(null, abCallback);
        proxy.addCallback(abCallback);
        proxy.removeCallback(abCallback);
        assertEquals(4, proxy.getStatus());
        // Order and arguments must match exactly, including the wipe flags and both callbacks of
        // startUpdateWithCallback.
        assertEquals(Arrays.asList("registerClient update",
                "startUpdateWithCallback http://host/DB-J1.zip true update ab",
                "startUpdate /sdcard/DB-J1.zip false update",
                "registerClientWithCallback null ab",
                "addCallback ab",
                "removeCallback ab"), calls);
    }

    @Test
    public void callbackProxiesReachTheirStubs() throws Exception {
        // Each callback stub is reached through its own Proxy in the same way.
        IResponseOTAUpdateCallback update = IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub.asInterface(remote(updateCallback));
        IResponseOTAUpdateABCallback ab = IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub.asInterface(remote(abCallback));
        Bundle bundle = new Bundle();
        bundle.putString("JSON_RESPONSE", "{}");

        update.onComplete(bundle);
        // A null Bundle must reach onComplete as null, the value OTAUpdateService2 sends when
        // there is no update.
        update.onComplete(null);
        update.onProgress(42);
        update.onMessage("busy", 1008);
        ab.onStarted();
        ab.onProgress(7);
        ab.onComplete();
        ab.onError(61);
        assertEquals(Arrays.asList("onComplete {}", "onComplete null", "onProgress 42", "onMessage busy 1008",
                "onStarted", "onProgressAB 7", "onCompleteAB", "onError 61"), calls);
    }

    @Test
    public void bundleServiceProxyWritesWhatTheDeviceControlAppReads() throws Exception {
        IResponseConfigsCallback.IResponseConfigsCallbackStub listener = new IResponseConfigsCallback.IResponseConfigsCallbackStub() {
            @Override
            public void onConfigs(boolean enabled, int version, boolean local) {
            }

            @Override
            public void onConfigsExtended(boolean enabled, int version, boolean local, boolean schedule) {
            }
        };
        // Acts as the remote side of the bundle service. It enforces the interface token, reads
        // each transaction's arguments in the order the Proxy must write them, and records the
        // code with what it read.
        Binder deviceControl = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.wetek.wbcotalibrary.aidl.IWBCOTABundleService");
                switch (code) {
                    case 1:
                    case 2:
                        // Codes 1 and 2 carry only the listener; comparing with == checks that the
                        // listener's own binder was written.
                        calls.add(code + " " + (data.readStrongBinder() == listener));
                        break;
                    case 3:
                        calls.add(code + " " + data.readInt() + " " + data.readString());
                        break;
                    case 4:
                        calls.add(code + " " + data.readString() + "=" + data.readString());
                        break;
                    default:
                        calls.add(String.valueOf(code));
                }
                // The Proxy reads an exception header from the reply, so one is always written.
                reply.writeNoException();
                return true;
            }
        };
        // deviceControl is a bare Binder, so asInterface again returns a Proxy.
        BundleService proxy = BundleService.Stub.asInterface(deviceControl);

        proxy.registerListener(listener);
        proxy.unregisterListener(listener);
        proxy.sendBundleInfo(5, "info");
        proxy.setProperty("local_allowed", "true");
        proxy.clear();
        // The expected codes show that registerListener, unregisterListener, sendBundleInfo,
        // setProperty and clear map to transactions 1 to 5.
        assertEquals(Arrays.asList("1 true", "2 true", "3 5 info", "4 local_allowed=true", "5"), calls);
    }

    @Test
    public void bundleCallbackStubReadsWhatItsSenderWrites() throws Exception {
        // Kept separate from calls, since this stub isn't one of the shared ones.
        List<String> got = new ArrayList<>();
        IBundleCallback.IBundleCallbackStub stub = new IBundleCallback.IBundleCallbackStub() {
            @Override
            public void onBundle(Bundle bundle) {
                got.add("onBundle " + (bundle == null ? null : bundle.getString("k")));
            }

            @Override
            public void onResult(String result, int code) {
                got.add("onResult " + result + " " + code);
            }
        };
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        // A nullable Bundle is written as 1 followed by its contents, or as 0 for null, the usual
        // AIDL layout the stub must read.
        send(stub, 1, data -> {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
        });
        send(stub, 1, data -> data.writeInt(0));
        // Transaction 2 carries a string then an int, in onResult's argument order.
        send(stub, 2, data -> {
            data.writeString("done");
            data.writeInt(3);
        });
        assertEquals(Arrays.asList("onBundle v", "onBundle null", "onResult done 3"), got);
    }

    /**
     * Acts as the sender, calling the stub directly with hand-built parcels; both parcels are
     * recycled whatever happens.
     */
    private static void send(Binder stub, int code, Consumer<Parcel> arguments) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token comes first, since an AIDL stub checks it before reading the arguments.
            data.writeInterfaceToken("com.wetek.wbcotalibrary.aidl.IBundleCallbackTest");
            arguments.accept(data);
            stub.transact(code, data, reply, 0);
            // Rethrows any exception the stub wrote into the reply, so a failed read fails the
            // test.
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
