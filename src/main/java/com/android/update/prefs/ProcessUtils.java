/*
 * Kills the background processes of every other running package and cancels this app's scheduled
 * jobs. Both go through the application context that Update holds, which must already be set when
 * they run.
 */
package com.android.update.prefs;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.android.update.Update;

/**
 * Quiets the device before it reboots to recovery.
 */
public class ProcessUtils {

    private static final String TAG = "ProcessUtils";

    /**
     * Kill the background processes of every other running app
     */
    public static void stopRunningProcesses() {
        Context context = Update.getAppContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
            // A process that has no package list is stopped by its process name instead.
            String[] packages = process.pkgList != null ? process.pkgList : new String[]{process.processName};
            for (String name : packages) {
                // Skipping this app's own package keeps the updater's processes running.
                if (!name.equals(context.getPackageName())) {
                    Log.i(TAG, "Stopping " + name);
                    am.killBackgroundProcesses(name);
                }
            }
        }
    }

    /**
     * Cancel this app's scheduled jobs
     */
    public static void cleanUpProcesses() {
        // Job cancelling lives in OtaUpdateUtils; this only supplies the application context.
        OtaUpdateUtils.cancelScheduledJobs(Update.getAppContext());
    }
}
