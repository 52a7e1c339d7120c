/*
 * Runs the OTA update screen: it either takes a validated ROM passed in the launching intent or
 * first asks the device control service for configuration, then binds to OTAUpdateService2 and
 * drives the check, download and install flow through it. Binder callbacks from that service do
 * not touch views directly; they post messages to a main-thread Handler whose what code also
 * becomes currentState. handleMessage swaps fragments in the single R.id.settingsFragment
 * container, while fragments and dialogs call back through the UpdateListener methods to start,
 * retry or reset an update. onDestroy re-registers callbacks with the service when work is under
 * way, then unbinds and drops the handler so later reports are ignored.
 */
package com.android.update.newui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.support.model.RomInfo;
import app.support.json.GsonHolder;
import app.support.aidl.BundleService;
import app.support.aidl.IResponseConfigsCallback;
import app.support.aidl.IResponseOTAUpdateABCallback;
import app.support.aidl.IResponseOTAUpdateCallback;
import app.support.aidl.OtaService;

import com.android.update.prefs.OtaUpdateUtils;
import com.android.update.services.OTAUpdateService2;

import java.io.File;

import ps.hadara.otaupdate.R;

public class UpdateActivity extends FragmentActivity implements UpdateListener {

    /**
     * Set once download progress has been received
     */
    private boolean progressStarted;
    /**
     * Update currently offered: parsed from the intent JSON, from a check result, or created by
     * selectLocalUpdate with only a path. startUpdate does nothing while it is null.
     */
    private RomInfo romInfo;
    /**
     * Taken from the intent extra, or -1 when that extra is missing; stays 0 when no validated ROM
     * was passed. Values 0 and 2 let onServiceConnected act on the ROM, and 2 with a forced update
     * starts it from onStart.
     */
    private int command;
    BundleService controlService;
    /**
     * Raw service reply holding the JSON_RESPONSE string, kept so onServiceConnected can replay it
     * through progressCallback.onComplete.
     */
    private Bundle validatedRomBundle;
    /**
     * Update handler
     */
    private Handler handler;
    /**
     * Starts at 1 and is then set to each handled message code; startUpdate sets 2 before a remote
     * download. onMessage and showErrorDialog use it to choose how an error is reported.
     */
    private int currentState = 1;
    private OtaService otaService;
    /**
     * Set by showDownloadFragment and reused by later download and A/B progress messages until
     * another download screen replaces it.
     */
    private ProgressListener progressFragment;
    /**
     * Menu fragment last shown by showMainFragment; retryUpdate asks it to check again.
     */
    private CheckUpdatesListener currentFragment;
    private boolean localAllowed;
    private ServiceConnection serviceConnection;
    private ServiceConnection controlConnection;
    /**
     * Built in onCreate, where it can carry the validated ROM bundle, and rebuilt by startBinding.
     */
    Intent serviceIntent;
    /**
     * Set when the matching bindService succeeded. onDestroy unbinds only when the matching flag is
     * set.
     */
    private boolean controlServiceConnected;
    private boolean serviceConnected;

    /**
     * Reached through message 5 from updateCallback.onProgress; reuses the download progress
     * fragment with the A/B running label.
     */
    private void showAbProgress(int p) {
        Log.i("UpdateActivity", "onProgressAB= " + p);
        progressFragment.updateProgress(p, getString(R.string.running_update_ab));
    }

    /**
     * These callbacks only post to the main-thread handler. onError shows the error dialog, whose
     * Try again starts the update once more.
     */
    private IResponseOTAUpdateABCallback updateCallback = new IResponseOTAUpdateABCallback.IResponseOTAUpdateABCallbackStub() {

        @Override
        public void onProgress(int percent) {
            Message message = new Message();
            // Code 5 routes to showAbProgress with the percentage in arg2; once onDestroy has
            // nulled the handler the report is dropped.
            message.what = 5;
            message.arg2 = percent;
            if (handler != null) {
                handler.sendMessage(message);
            }
        }

        @Override
        public void onComplete() {
            if (handler != null) {
                // Message 6 replaces the screen with UpdateDoneFragment.
                handler.sendEmptyMessage(6);
            }
        }

        @Override
        public void onStarted() {
            if (handler != null) {
                // Message 4 switches the progress fragment to its preparing, indeterminate state.
                handler.sendEmptyMessage(4);
            }
        }

        @Override
        public void onError(int errorCode) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is given state 2 whatever errorCode is.
                        showErrorDialog(2);
                    }
                });
            } else {
                Log.i("UpdateActivity", "Handler is null");
            }
        }
    };

    /**
     * isLoading is true when onStart shows the first screen and false once a check ends without an
     * update or with an error.
     */
    private void showMainFragment(boolean isLoading, boolean isLocalAllowed) {
        currentFragment = UpdateMenuFragment.newInstance(isLocalAllowed, isLoading);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settingsFragment, (UpdateMenuFragment) currentFragment);
        transaction.commit();
    }

    /**
     * Configuration replies from the control service. Both pass isLocalAllowed as the local-update
     * flag.
     */
    private IResponseConfigsCallback configCallback = new IResponseConfigsCallback.IResponseConfigsCallbackStub() {

        private void startBinding(boolean isLocalAllowed) {
            // Stored so a later launch with a validated ROM can read it in onCreate, which takes
            // the flag from preferences rather than from the intent.
            OtaUpdateUtils.writeBooleanPref(getApplicationContext(), "PREF_ALLOW_LOCAL", isLocalAllowed);
            serviceIntent = new Intent(UpdateActivity.this, OTAUpdateService2.class);
            Log.i("UpdateActivity", "Starting ota update service binding...");
            localAllowed = isLocalAllowed;
            serviceIntent.putExtra("com.android.update.extra.COMMAND", 1);
            serviceIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", localAllowed);
            // bindService only starts the binding; the service arrives later in
            // serviceConnection.onServiceConnected, and the returned flag decides whether
            // onDestroy unbinds.
            serviceConnected = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        @Override
        public void onConfigs(boolean enabled, int updateType, boolean isLocalAllowed) {
            Log.i("UpdateActivity", "onConfigsResult Thread: " + Thread.currentThread());
            startBinding(isLocalAllowed);
        }

        @Override
        public void onConfigsExtended(boolean enabled, int updateType, boolean isLocalAllowed, boolean canSchedule) {
            Log.i("UpdateActivity", "onConfigsResultSchedule Thread: " + Thread.currentThread());
            startBinding(isLocalAllowed);
        }
    };

    private IResponseOTAUpdateCallback progressCallback = new IResponseOTAUpdateCallback.IResponseOTAUpdateCallbackStub() {

        @Override
        public void onProgress(int progress) {
            Log.i("UpdateActivity", "Received progress: " + progress + " thread: " + Thread.currentThread().getName());
            if (handler != null) {
                Message message = new Message();
                message.arg2 = progress;
                // Code 2 marks download progress; handling it sets progressStarted, which tells
                // onDestroy to re-register the callbacks.
                message.what = 2;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onMessage(String message, final int code) {
            Log.e("UpdateActivity", "Error: " + message + " code: " + code);
            // Posts through a new main-looper Handler rather than the field, so the reply runs
            // even after onDestroy cleared the field.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // State 1 is the check phase: the menu is shown again without loading and the
                    // error dialog follows. In state 2, code 1008 only shows a toast and keeps the
                    // download screen, while other codes open the dialog. Any other state, such as
                    // 0 after a found update, drops the message.
                    if (currentState == 1) {
                        showMainFragment(false, localAllowed);
                    } else if (currentState == 2) {
                        if (code == 1008) {
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        return;
                    }
                    showErrorDialog(currentState);
                }
            });
        }

        @Override
        public void onComplete(Bundle bundle) {
            Log.i("UpdateActivity", "onUpdateResult Thread= " + Thread.currentThread().getName());
            // Stored before parsing so a reconnect can replay it; a null bundle leaves romInfo
            // untouched here, and message 1 then clears it on the main thread.
            validatedRomBundle = bundle;
            if (validatedRomBundle != null) {
                String json = bundle.getString("JSON_RESPONSE");
                Log.i("UpdateActivity", "On OTA result: " + json);
                romInfo = GsonHolder.getInstance()
                        .getGson()
                        .fromJson(json, RomInfo.class);
            }
            if (handler != null) {
                Message message = new Message();
                // 0: update found, 1: no update
                message.what = (bundle != null ? 0 : 1);
                // The parsed RomInfo travels in obj; case 0 copies it back into romInfo on the
                // main thread.
                if (bundle != null) message.obj = romInfo;
                handler.sendMessage(message);
            }
        }
    };

    private void showErrorDialog(int state) {
        // DialogFragment.show commits a fragment transaction, which throws IllegalStateException
        // once state is saved, so the dialog is skipped then.
        if (!getSupportFragmentManager().isStateSaved()) {
            WrongUpdateDialog fragment =
                    WrongUpdateDialog.newInstance(state);
            // The activity is the dialog's listener, so its actions come back through the
            // UpdateListener methods.
            fragment.setListener(this);
            fragment.show(getSupportFragmentManager(),
                    "TAG");
        }
    }

    private void showDownloadProgress(int progress) {
        // A progress message may arrive before any download screen exists, so the fragment is
        // created on first use.
        if (progressFragment == null) {
            showDownloadFragment();
        }
        progressFragment.updateProgress(progress, getString(R.string.status_system_downloading));
    }

    private void showAbInfo() {
        Log.i("UpdateActivity", "showABInfoUI");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settingsFragment, UpdateDoneFragment.newInstance());
        transaction.commit();
    }

    private void onDownloadComplete() {
        // Called for message 4, sent by updateCallback.onStarted.
        progressFragment.showPreparing();
        progressFragment.showIndeterminate(true);
    }

    private void showDownloadFragment() {
        progressFragment = ProgressFragment.newInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.settingsFragment, (ProgressFragment) progressFragment);
        transaction.commit();
    }

    private void showRomInfo() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses the romInfo that case 0 just stored.
        transaction.replace(R.id.settingsFragment, UpdateAvailableFragment.newInstance(romInfo));
        transaction.commit();
    }

    @Override
    public void startUpdate(boolean local) {
        // Both must hold or the call does nothing: the OTA service bound and a ROM chosen.
        if ((otaService != null) && romInfo != null) {
            Log.i("UpdateActivity", "on confirm clicked");
            try {
                // Remote download: state becomes 2 so errors take the download path, and both
                // callbacks are registered. Local update: only progressCallback is passed and
                // currentState is left as it was.
                if (!local) {
                    currentState = 2;
                    showDownloadFragment();
                    otaService.startUpdateWithCallback(romInfo.getPath(), romInfo.isWipeData(), progressCallback, updateCallback);
                } else {
                    otaService.startUpdate(romInfo.getPath(), romInfo.isWipeData(), progressCallback);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote call reports with whatever state is current, 2 for a remote
                // download.
                showErrorDialog(currentState);
            }
        }
    }

    @Override
    public void resetUpdate() {
        try {
            // Detaches updateCallback from the service; it is a no-op while unbound.
            if (otaService != null)
                otaService.removeCallback(updateCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkForUpdates() {
        if (otaService != null) {
            try {
                Log.i("UpdateActivity", "Checking OTA updates...");
                // Same request onServiceConnected makes when no ROM is known; the answer returns
                // through progressCallback.onComplete as message 0 or 1.
                otaService.registerClient(progressCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void selectLocalUpdate() {
        File file = Environment.getExternalStorageDirectory();
        Log.i("UpdateActivity", "Local update: " + Environment.getExternalStorageDirectory().getPath());
        // Only the top level of external storage is scanned. The last entry in listFiles order
        // whose name contains .zip wins, so with a.zip and b.zip the listing order decides, and a
        // name like x.zip.bak also matches. With no match or an unreadable directory the path
        // stays the no_local_update text.
        File[] rootFiles = file.listFiles();
        String localPath = getString(R.string.no_local_update);
        if (rootFiles != null) {
            for (File f : rootFiles) {
                if (f.getName().contains(".zip"))
                    localPath = f.getAbsolutePath();
            }
        }
        // A new RomInfo holding only this path replaces any fetched one, so a later startUpdate
        // uses it.
        romInfo = new RomInfo();
        romInfo.setPath(localPath);
        LocalUpdateDialog fragment =
                LocalUpdateDialog.newInstance(localPath);
        fragment.setListener(this);
        fragment.show(getSupportFragmentManager(),
                "TAG2");
    }

    @Override
    public void retryUpdate() {
        // currentFragment is null until showMainFragment has run, and then nothing happens.
        if (currentFragment != null)
            currentFragment.checkUpdates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Once bound, it registers configCallback; the control service's reply triggers the OTA
        // service binding in startBinding.
        controlConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("UpdateActivity", "Box control service is connected");
                controlService = BundleService.Stub.asInterface(service);
                try {
                    controlService.registerListener(configCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i("UpdateActivity", "Box control service is disconnected");
            }
        };
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i("UpdateActivity", "Service is connected");
                otaService = OtaService.Stub.asInterface(service);
                try {
                    // When getStatus returns 4, the A/B completion is replayed and the done screen
                    // shows. With no ROM known, a check starts. With a ROM and command 0 or 2, a
                    // forced update starts at once; otherwise the stored bundle is replayed as if
                    // a check had found it, which shows the ROM info.
                    if (otaService.getStatus() == 4 && updateCallback != null) {
                        Log.i("UpdateActivity", "Showing end");
                        updateCallback.onComplete();
                    } else if (romInfo == null) {
                        Log.i("UpdateActivity", "Rom is null, checking updates...");
                        otaService.registerClient(progressCallback);
                    } else if (command == 2 || command == 0) {
                        Log.i("UpdateActivity", "Command: " + command);
                        if (romInfo.isForceUpdate())
                            startUpdate(false);
                        else
                            progressCallback.onComplete(validatedRomBundle);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i("UpdateActivity", "Service is disconnected");
                // Clearing the reference makes startUpdate, checkForUpdates and resetUpdate do
                // nothing until a reconnect.
                otaService = null;
            }
        };
        serviceIntent = new Intent(UpdateActivity.this, OTAUpdateService2.class);

        boolean hasValidatedRom = false;
        // A launch carrying EXTRA_VALIDATED_ROM skips the configuration step and binds to the OTA
        // service directly.
        if (getIntent() != null && getIntent().hasExtra("EXTRA_VALIDATED_ROM")) {
            validatedRomBundle = getIntent().getBundleExtra("EXTRA_VALIDATED_ROM");
            String json = validatedRomBundle.getString("JSON_RESPONSE");
            Log.i("UpdateActivity", "On OTA result: " + json);
            romInfo = GsonHolder.getInstance()
                    .getGson()
                    .fromJson(json, RomInfo.class);
            command = getIntent().getIntExtra("com.android.update.extra.COMMAND", -1);
            localAllowed = getIntent().getBooleanExtra("EXTRA_IS_LOCAL_ALLOWED", false);
            serviceIntent.putExtra("EXTRA_VALIDATED_ROM", validatedRomBundle);
            hasValidatedRom = true;
        }

        if (hasValidatedRom) {
            Log.i("UpdateActivity", "Starting ota update service binding...");
            // The localAllowed value read from the intent is replaced here by the stored
            // preference.
            localAllowed = OtaUpdateUtils.readBooleanPref(this, "PREF_ALLOW_LOCAL", false);
            serviceIntent.putExtra("com.android.update.extra.COMMAND", 1);
            serviceIntent.putExtra("EXTRA_IS_LOCAL_ALLOWED", localAllowed);
            serviceConnected = bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            Log.i("UpdateActivity", "Get configurations first, binding to box control...");
            ComponentName componentName = new ComponentName(getApplicationContext().getString(R.string.device_control_package),
                    "com.android.devicecontrol.services.OTAOperationsService");
            Intent controlIntent = new Intent("com.wbc.ACTION_OTA");
            controlIntent.setComponent(componentName);
            // The control service is reached by explicit component; without a successful bind no
            // configuration arrives and the menu keeps loading.
            controlServiceConnected = bindService(controlIntent, controlConnection, BIND_AUTO_CREATE);
        }
        // Created after both bind calls; binding callbacks are delivered on the main thread after
        // onCreate returns, so they find this handler set.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every code becomes currentState, so after a found update it is 0 and onMessage
                // drops later errors.
                currentState = msg.what;
                Log.i("UpdateActivity", "handleMessage: " + msg.what);
                switch (msg.what) {
                    case 0:
                        romInfo = (RomInfo) msg.obj;
                        showRomInfo();
                        break;
                    case 1:
                        romInfo = null;
                        showMainFragment(false, localAllowed);
                        break;
                    case 2:
                        progressStarted = true;
                        showDownloadProgress(msg.arg2);
                        break;
                    case 3:
                        showDownloadFragment();
                        break;
                    case 4:
                        onDownloadComplete();
                        break;
                    case 5:
                        showAbProgress(msg.arg2);
                        break;
                    case 6:
                        showAbInfo();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once a download has reported progress, both callbacks are registered with the service
        // again before unbinding.
        if (progressStarted && otaService != null) {
            try {
                otaService.registerClientWithCallback(progressCallback, updateCallback);
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }
        // On A/B devices updateCallback is added as well, whether or not progress started.
        if (OtaUpdateUtils.isAbDevice() && otaService != null) {
            try {
                otaService.addCallback(updateCallback);
            } catch (RemoteException remoteException) {
                remoteException.printStackTrace();
            }
        }
        // Unbinding happens only when bindService returned true; the connections are nulled either
        // way.
        if (serviceConnection != null && serviceConnected)
            unbindService(serviceConnection);
        serviceConnection = null;
        if (controlConnection != null && controlServiceConnected)
            unbindService(controlConnection);
        controlConnection = null;
        // Clearing pending messages and nulling the handler makes the callbacks that check handler
        // drop any later reports.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first screen is chosen only while none shows, so returning to the activity keeps
        // the current one.
        if (getSupportFragmentManager().findFragmentById(R.id.settingsFragment) != null) {
            return;
        }
        // Command 2 with a forced ROM starts the download right away; otherwise the menu shows in
        // its loading state until a result arrives.
        if (command == 2 && romInfo.isForceUpdate()) {
            startUpdate(false);
        } else {
            showMainFragment(true, localAllowed);
        }
    }

}
