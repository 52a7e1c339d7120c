/*
 * Receives update progress as a percent with text, or as an indeterminate or preparing state.
 */
package com.android.update.newui;

public interface ProgressListener {
    void updateProgress(int progress, String text);

    void showIndeterminate(boolean isPreparingABUpdate);

    void showPreparing();
}
