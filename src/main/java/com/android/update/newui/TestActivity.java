/*
 * Test screen that takes the shared UpdateEngine from Update, attaches logging listeners for state
 * changes, status, payload completion and progress, and starts an update with prepareUpdate then
 * applyUpdate when the button is tapped.
 */
package com.android.update.newui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.android.update.Update;
import com.android.update.prefs.EngineErrors;
import com.android.update.prefs.UpdateEngine;

import ps.hadara.otaupdate.R;

public class TestActivity extends AppCompatActivity {

    UpdateEngine updater;

    private void onProgressUpdate(double progress) {
        Log.e("TestActivity", "onProgressUpdate = " + progress);
        // Every progress report calls cancelUpdate, so a run started from the button is cancelled
        // at its first progress callback.
        updater.cancelUpdate();
    }

    private void onPayloadApplicationComplete(int errorCode) {
        Log.e("TestActivity", "onEnginePayloadApplicationComplete = " +errorCode);
    }

    private void onEngineStatusUpdate(int status) {
        Log.e("TestActivity", "onEngineStatusUpdate = " + status);
    }

    private void onUpdaterStateChange(int state) {
        Log.e("TestActivity", "onUpdaterStateChange = " + state);
        // State 5 only adds an extra log line here; no other action is taken.
        if (state == 5) {
            Log.i("TestActivity", "Rebooting device...");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        updater = Update.getInstance().getUpdateEngine();

        // Listeners are attached in onCreate, before the button can be tapped, so callbacks from
        // the first run are already logged.
        updater.setOnStateChangeListener(this::onUpdaterStateChange);
        updater.setOnStatusUpdateListener(this::onEngineStatusUpdate);
        updater.setOnPayloadApplicationCompleteListener(this::onPayloadApplicationComplete);
        updater.setOnProgressUpdateListener(this::onProgressUpdate);

        findViewById(R.id.bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // prepareUpdate must finish before applyUpdate; if it throws EngineException,
                    // applyUpdate is skipped and only the stack trace is printed.
                    updater.prepareUpdate();
                    updater.applyUpdate();
                } catch (EngineErrors.EngineException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
