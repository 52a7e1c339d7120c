/*
 * Exercises TestActivity's single button, which starts an A/B install through the update engine.
 * The tests read the callbacks the activity logs under the tag "TestActivity". With a package in
 * place, the log must show the state, status and progress callbacks in order and the completion
 * callback. Without a package, the engine's exception must be printed to System.err.
 */
package com.android.update.newui;

import com.android.update.UpdaterFixture;
import com.android.update.prefs.OtaUpdateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import ps.hadara.otaupdate.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.OtaHost.waitFor;

public class TestActivityTest extends UpdaterFixture {

    /**
     * Joins every message for the tag with a newline, so one contains() call can check that
     * several callbacks followed each other.
     */
    private static String log() {
        StringBuilder text = new StringBuilder();
        ShadowLog.getLogsForTag("TestActivity").forEach(item -> text.append(item.msg).append('\n'));
        return text.toString();
    }

    @Test
    public void buttonAppliesTheAbPackageAndTheFirstProgressCancels() throws Exception {
        // The package goes straight into the updater's package path, not the server folder,
        // because the button installs from there.
        makePackage(new File(OtaUpdateUtils.getPackagePath()), "DB-J200", true, false);
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        activity.findViewById(R.id.bt).performClick();
        // Blocks until the completion callback has logged code 48. Only then is the log complete
        // enough for the checks below.
        waitFor(activity, () -> log().contains("onEnginePayloadApplicationComplete = 48\n"));

        // State 2 must be followed directly by engine status 3 and then the first progress line.
        // The test name says that first progress cancels, which the state 1 line and the absence
        // of state 5 confirm.
        assertTrue(log(), log().contains("onUpdaterStateChange = 2\nonEngineStatusUpdate = 3\nonProgressUpdate = "));
        assertTrue(log().contains("onUpdaterStateChange = 1\n"));
        assertFalse(log().contains("onUpdaterStateChange = 5"));
    }

    @Test
    public void withoutAnAbPackageTheEngineExceptionIsPrinted() {
        TestActivity activity = Robolectric.setupActivity(TestActivity.class);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream systemErr = System.err;
        // The exception is only printed, not thrown, so System.err is captured for the click. It
        // is restored in finally so later tests print normally.
        System.setErr(new PrintStream(err, true));
        try {
            activity.findViewById(R.id.bt).performClick();
        } finally {
            System.setErr(systemErr);
        }
        assertTrue(err.toString().contains("EngineErrors$EngineException: No A/B package"));
    }
}
