/*
 * Actions that the update screens and dialogs ask the hosting activity to perform.
 */
package com.android.update.newui;

public interface UpdateListener {

    void checkForUpdates();
    void retryUpdate();
    /**
     * LocalUpdateDialog passes true for a local file, and ReleaseNotesDialog passes false.
     */
    void startUpdate(boolean isLocal);
    void selectLocalUpdate();
    void resetUpdate();
}
