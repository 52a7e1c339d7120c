package com.android.update;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.android.update.prefs.OtaUpdateUtils;
import com.android.update.prefs.UpdateEngine;

/**
 * The application. It clears old packages from the cache partition at start and uses it as the
 * package path, and holds the one UpdateEngine shared by the update screens and the service.
 */
public class Update extends Application {

    private static Update instance;
    private UpdateEngine updateEngine;

    public static Update getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * Created on first use, so update_engine is looked up only when an A/B update needs it.
     */
    public synchronized UpdateEngine getUpdateEngine() {
        if (updateEngine == null) {
            updateEngine = new UpdateEngine();
        }
        return updateEngine;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        OtaUpdateUtils.initPackagePath(Environment.getDownloadCacheDirectory().getPath());
    }
}
