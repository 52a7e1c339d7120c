/*
 * Serves one binder interface. registerClient runs an update check against the OTA server. The two
 * start calls copy a local package or download one into the package path on a background pool,
 * then install it. An A/B package is prepared and applied through the shared UpdateEngine, and the
 * outcome goes to every registered A/B callback; any other package gets a recovery command and a
 * reboot to recovery. status, client and abCallbacks are static, so they outlive any one bound
 * screen. begin decides under a class lock whether a new update may start.
 */
package com.android.update.services;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import app.download.log.DownloadLog;
import app.support.aidl.IResponseOTAUpdateABCallback;
import app.support.aidl.IResponseOTAUpdateCallback;
import app.support.aidl.OtaService;
import app.support.json.GsonHolder;
import app.support.model.RomInfo;

import com.android.update.Update;
import com.android.update.prefs.EngineErrors;
import com.android.update.prefs.OtaUpdateUtils;
import com.android.update.prefs.UpdateEngine;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ps.hadara.otaupdate.R;

/**
 * Checks the OTA server for updates, downloads or copies a package into the package path and
 * installs it: an A/B package through UpdateEngine, a full one through recovery. The update state
 * is process-wide, like OtaUpdateUtils' package path, so a running update keeps reporting to the
 * callbacks handed over by registerClientWithCallback and addCallback after the screen that bound
 * this service is gone.
 */
public class OTAUpdateService2 extends Service {

    private static final String TAG = "OTAUpdateService2";

    /** getStatus values */
    private static final int STATUS_IDLE = 0;
    /**
     * begin counts DOWNLOADING and INSTALLING as busy; AB_APPLIED and IDLE let a new update start.
     */
    private static final int STATUS_DOWNLOADING = 2;
    private static final int STATUS_INSTALLING = 3;
    private static final int STATUS_AB_APPLIED = 4;

    /** onMessage codes */
    private static final int ERROR_CHECK = 1001;
    /**
     * Codes sent with onMessage when a stage fails. A check that gets an HTTP answer other than
     * 200 or 204 sends the HTTP code instead.
     */
    private static final int ERROR_DOWNLOAD = 1002;
    private static final int ERROR_COPY = 1003;
    private static final int ERROR_INSTALL = 1004;
    private static final int ERROR_RUNNING = 1008;

    /**
     * A cached pool gives each task its own thread, so an update check can run while an update is
     * in progress.
     */
    private static final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Written from worker and engine threads and read by getStatus, hence volatile.
     */
    private static volatile int status = STATUS_IDLE;
    /** Receives progress and errors of the running update */
    private static volatile IResponseOTAUpdateCallback client;
    /**
     * Keyed by binder, so the same remote callback added twice, even through different proxy
     * objects, is held once and can be removed through any proxy of it.
     */
    private static final Map<IBinder, IResponseOTAUpdateABCallback> abCallbacks = new ConcurrentHashMap<>();

    /**
     * Like a Consumer but allowed to throw RemoteException, which tell catches for each callback.
     */
    private interface Call<T> {
        void to(T callback) throws RemoteException;
    }

    private final OtaService.Stub binder = new OtaService.Stub() {

        @Override
        public void registerClient(IResponseOTAUpdateCallback callback) {
            // Replaces the previous client and starts a check without touching status, so a check
            // may run beside an update.
            client = callback;
            worker.execute(() -> checkForUpdate(callback));
        }

        @Override
        public void registerClientWithCallback(IResponseOTAUpdateCallback callback, IResponseOTAUpdateABCallback abCallback) {
            // Only registers; no check or update starts here.
            client = callback;
            addCallback(abCallback);
        }

        @Override
        public void startUpdate(String path, boolean wipe, IResponseOTAUpdateCallback callback) {
            // A local path is copied, not downloaded, so the status starts as INSTALLING.
            if (begin(callback, STATUS_INSTALLING)) {
                worker.execute(() -> copyAndInstall(path, wipe));
            }
        }

        @Override
        public void startUpdateWithCallback(String url, boolean wipe, IResponseOTAUpdateCallback callback, IResponseOTAUpdateABCallback abCallback) {
            // The A/B callback is kept even when begin refuses, so it still hears the update that
            // is already running.
            addCallback(abCallback);
            if (begin(callback, STATUS_DOWNLOADING)) {
                worker.execute(() -> downloadAndInstall(url, wipe));
            }
        }

        @Override
        public void addCallback(IResponseOTAUpdateABCallback abCallback) {
            // A null callback is ignored, since its binder is needed as the map key.
            if (abCallback != null) {
                abCallbacks.put(abCallback.asBinder(), abCallback);
            }
        }

        @Override
        public void removeCallback(IResponseOTAUpdateABCallback abCallback) {
            if (abCallback != null) {
                abCallbacks.remove(abCallback.asBinder());
            }
        }

        @Override
        public int getStatus() {
            return status;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * One update at a time: a start while another runs is answered with code 1008.
     */
    private boolean begin(IResponseOTAUpdateCallback callback, int newStatus) {
        // Locked on the class because status is static and shared by every service instance; the
        // busy check and the status change must not interleave with another start.
        synchronized (OTAUpdateService2.class) {
            if (status == STATUS_DOWNLOADING || status == STATUS_INSTALLING) {
                // The refused start's own callback is told, not the current client.
                tell(callback, c -> c.onMessage(getString(R.string.update_running), ERROR_RUNNING));
                return false;
            }
            // From here on, progress and errors of the new update go to this callback.
            client = callback;
            status = newStatus;
            return true;
        }
    }

    /**
     * Ask the server for the newest release for this device. No update (204, or the installed
     * build) is answered with a null bundle.
     */
    private void checkForUpdate(IResponseOTAUpdateCallback callback) {
        try {
            // If the property lookup yields null, String.valueOf below sends the text null rather
            // than failing.
            String build = OtaUpdateUtils.getSystemProperty("ro.build.display.id");
            URL url = new URL(getString(R.string.ota_server_url)
                    + "?device=" + URLEncoder.encode(Build.DEVICE, "UTF-8")
                    + "&build=" + URLEncoder.encode(String.valueOf(build), "UTF-8"));
            Log.i(TAG, "Checking " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                int code = connection.getResponseCode();
                // 204 means no release to offer and is answered exactly like an up-to-date build.
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    tell(callback, c -> c.onComplete(null));
                    return;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    tell(callback, c -> c.onMessage("Update check failed: HTTP " + code, code));
                    return;
                }
                // The JSON body goes on as-is in the bundle; it is parsed here only to compare the
                // build number. A body that parses to null fails at getBuildNumber and ends in the
                // catch with ERROR_CHECK.
                String json = IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
                RomInfo release = GsonHolder.getInstance().getGson().fromJson(json, RomInfo.class);
                if (OtaUpdateUtils.matchesDisplayId(release.getBuildNumber())) {
                    tell(callback, c -> c.onComplete(null));
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("JSON_RESPONSE", json);
                    tell(callback, c -> c.onComplete(bundle));
                }
            } finally {
                // Disconnects on every outcome, including the early returns.
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "Update check failed", e);
            tell(callback, c -> c.onMessage("Update check failed: " + e, ERROR_CHECK));
        }
    }

    /**
     * Download the package into the package path, keeping the URL's file name, then install it.
     */
    private void downloadAndInstall(String url, boolean wipe) {
        File file = new File(OtaUpdateUtils.getPackagePath(), url.substring(url.lastIndexOf('/') + 1));
        DownloadLog.debug("Downloading " + url + " to " + file);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                // -1 when the server sends no length.
                long total = connection.getContentLengthLong();
                long done = 0;
                int reported = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Whole percent of bytes so far; e.g. 8192 of 200000 bytes gives 4. With
                        // no known length it stays 0 and is reported once.
                        int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        // Only a change of percent is sent, so calls go out once per percent step
                        // rather than once per buffer.
                        if (percent != reported) {
                            reported = percent;
                            DownloadLog.verbose("Downloaded " + done + " of " + total);
                            // Progress goes to the current client, which begin set for this
                            // update.
                            tell(client, c -> c.onProgress(percent));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The download stops here without installing, and fail returns status to IDLE.
            fail(ERROR_DOWNLOAD, e);
            return;
        }
        DownloadLog.debug("Downloaded " + file);
        install(file, wipe);
    }

    /**
     * Copy a local package into the package path after its compatibility check, then install it.
     */
    private void copyAndInstall(String path, boolean wipe) {
        // The copy keeps the source file's name inside the package path.
        File file = new File(OtaUpdateUtils.getPackagePath(), new File(path).getName());
        try {
            OtaUpdateUtils.copyFile(path, file.getPath(), null);
        } catch (IOException | RuntimeException e) {
            fail(ERROR_COPY, e);
            return;
        }
        install(file, wipe);
    }

    /**
     * An A/B package goes to UpdateEngine, whose reports reach the A/B callbacks. A full package
     * is handed to recovery, and the device reboots into it.
     */
    private void install(File file, boolean wipe) {
        // A download moves from DOWNLOADING to INSTALLING here.
        status = STATUS_INSTALLING;
        if (OtaUpdateUtils.isAbPackage(file)) {
            UpdateEngine engine = Update.getInstance().getUpdateEngine();
            // The engine is shared, so these listeners replace any set by an earlier install. Its
            // progress value is scaled by 100 and truncated; e.g. 0.425 becomes 42.
            engine.setOnProgressUpdateListener(progress -> tellAb(c -> c.onProgress((int) (progress * 100))));
            // Runs on the engine's thread once the payload is applied. Success leaves AB_APPLIED,
            // which begin treats as not busy.
            engine.setOnPayloadApplicationCompleteListener(errorCode -> {
                if (errorCode == android.os.UpdateEngine.ErrorCodeConstants.SUCCESS) {
                    status = STATUS_AB_APPLIED;
                    tellAb(IResponseOTAUpdateABCallback::onComplete);
                } else {
                    status = STATUS_IDLE;
                    tellAb(c -> c.onError(errorCode));
                }
            });
            // A/B callbacks hear onStarted before prepare, so even a failed prepare is preceded by
            // it.
            tellAb(IResponseOTAUpdateABCallback::onStarted);
            try {
                // prepareUpdate picks the most recently modified A/B package in the package path
                // itself rather than taking file.
                engine.prepareUpdate();
                engine.applyUpdate();
            } catch (EngineErrors.EngineException e) {
                Log.e(TAG, "A/B update failed", e);
                status = STATUS_IDLE;
                // Every prepare or apply failure reaches the A/B callbacks as the engine's generic
                // ERROR code; the reason is only logged.
                tellAb(c -> c.onError(android.os.UpdateEngine.ErrorCodeConstants.ERROR));
            }
            return;
        }
        try {
            // The command file goes into the recovery directory of the cache partition, and wipe
            // is passed on to the command writer.
            OtaUpdateUtils.writeRecoveryCommand(file.getPath(),
                    new File(Environment.getDownloadCacheDirectory(), "recovery/command").getPath(), wipe);
            OtaUpdateUtils.rebootToRecovery();
            // Reached only if rebootToRecovery returns.
            status = STATUS_IDLE;
        } catch (IOException | RuntimeException e) {
            fail(ERROR_INSTALL, e);
        }
    }

    /**
     * Shared end of every failed stage: it logs, frees the service for a new start and sends the
     * exception text with the stage code to the current client.
     */
    private static void fail(int code, Exception e) {
        Log.e(TAG, "Update failed", e);
        status = STATUS_IDLE;
        tell(client, c -> c.onMessage(e.toString(), code));
    }

    private static void tell(IResponseOTAUpdateCallback callback, Call<IResponseOTAUpdateCallback> call) {
        // A null callback becomes an empty list, so nothing is sent and nothing fails.
        tell(callback == null ? Collections.emptyList() : Collections.singletonList(callback), call);
    }

    private static void tellAb(Call<IResponseOTAUpdateABCallback> call) {
        // Iterating the concurrent map's values tolerates callbacks being added or removed during
        // a report.
        tell(abCallbacks.values(), call);
    }

    /**
     * A callback whose screen or process is gone must not stop the update.
     */
    private static <T> void tell(Iterable<T> callbacks, Call<T> call) {
        // Each callback is called on its own, so one failing stops neither the others nor the
        // update.
        for (T callback : callbacks) {
            try {
                call.to(callback);
            } catch (RemoteException | RuntimeException e) {
                Log.w(TAG, "Callback failed", e);
            }
        }
    }
}
