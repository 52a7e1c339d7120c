package com.android.update.newui;

/**
 * Implemented by screens that can start an update check themselves.
 */
public interface CheckUpdatesListener {
    /**
     * start checking for updates
     */
    void checkUpdates();
}
