/*
 * Drives UpdateActivity end to end against the fixture's server, device-control binder and update
 * engine, reading only the rendered screen text, toasts, log lines, reboot reasons and the
 * recovery command file. It covers the check on opening and from the menu, error and retry paths,
 * full updates that reboot to recovery, A/B updates that end on a done screen, local updates from
 * external storage, and launches that carry an already validated release. Packages are built with
 * makePackage just before each scenario, because the server lists whatever the folder holds.
 */
package com.android.update.newui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.android.update.UpdaterFixture;
import com.android.update.prefs.OtaUpdateUtils;
import com.android.update.services.OTAUpdateService2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import ps.hadara.otaupdate.R;
import standin.OtaServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.OtaHost.press;
import static standin.OtaHost.screen;
import static standin.OtaHost.waitFor;

public class UpdateActivityTest extends UpdaterFixture {

    /**
     * Substrings of the screen text that mark each phase. Tests wait on these rather than on
     * internal state.
     */
    private static final String CHECKED = "Last checked at ";
    private static final String AVAILABLE = "A system update is available";
    private static final String ERROR = "Something went wrong";
    private static final String DONE = "Update installed";

    /**
     * Joins the activity's logged messages, one per line, so a test can look for an exact line
     * such as "handleMessage: 4\n".
     */
    private String log() {
        StringBuilder text = new StringBuilder();
        ShadowLog.getLogsForTag("UpdateActivity").forEach(item -> text.append(item.msg).append('\n'));
        return text.toString();
    }

    private String recoveryCommandText() throws Exception {
        return new String(Files.readAllBytes(recoveryCommand().toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void openingGetsConfigsThenChecksAtOnce() throws Exception {
        UpdateActivity activity = open();
        // No button is tapped, so reaching the "Last checked" text proves that opening alone
        // fetches the configs and then runs a check.
        waitFor(activity, () -> screen(activity).contains(CHECKED));

        String screen = screen(activity);
        assertTrue(screen, screen.contains("Your system is up to date"));
        // Buttons appear one per line, indented by two spaces, in this order.
        assertTrue(screen, screen.contains("[Check for updates]\n  [Local update]"));
        // The local_allowed config is stored in PREF_ALLOW_LOCAL. A default of false means only a
        // stored true passes.
        assertTrue(OtaUpdateUtils.readBooleanPref(app, "PREF_ALLOW_LOCAL", false));
    }

    @Test
    public void localUpdateIsListedOnlyWhenTheConfigsAllowIt() throws Exception {
        // Set before opening, because the configs are answered when the activity's listener
        // registers.
        control.setProperty("local_allowed", "false");
        UpdateActivity denied = open();
        waitFor(denied, () -> screen(denied).contains(CHECKED));
        assertFalse(screen(denied).contains("[Local update]"));

        // The extended reply's scheduling flag is not the local-update one.
        control.setProperty("can_schedule", "true");
        UpdateActivity extended = open();
        waitFor(extended, () -> screen(extended).contains(CHECKED));
        assertFalse(screen(extended).contains("[Local update]"));
        // The default here is true, so this passes only if the pref was actually written as false.
        assertFalse(OtaUpdateUtils.readBooleanPref(app, "PREF_ALLOW_LOCAL", true));
    }

    @Test
    public void checkFromTheMenuShowsTheNewRelease() throws Exception {
        UpdateActivity activity = open();
        waitFor(activity, () -> screen(activity).contains(CHECKED));
        // The package is added after the first check has reported up to date, so only the menu
        // check can find it. The .txt file with the same name supplies the release notes shown in
        // the dialog.
        makePackage(packages, "DB-J101", false, false);
        Files.write(new File(packages, "DB-J101.txt").toPath(), "Faster menus".getBytes(StandardCharsets.UTF_8));

        tap(activity, "Check for updates");
        waitFor(activity, () -> screen(activity).contains(AVAILABLE));
        tap(activity, "Update now");
        waitFor(activity, () -> screen(activity).contains("dialog:\n  Faster menus\n"));
    }

    @Test
    public void theInstalledBuildIsUpToDate() throws Exception {
        // The server offers a package named after the running build, and the activity must not
        // treat it as new.
        makePackage(packages, installedBuild(), false, false);
        UpdateActivity activity = open();
        waitFor(activity, () -> screen(activity).contains(CHECKED));
        assertFalse(screen(activity).contains(AVAILABLE));
    }

    @Test
    public void serverDownShowsTheErrorAndTryAgainChecksAgain() throws Exception {
        // Stopping the server before opening makes the first automatic check fail.
        server.stop();
        UpdateActivity activity = open();
        waitFor(activity, () -> screen(activity).contains(ERROR));

        makePackage(packages, "DB-J101", false, false);
        // A new server on the same folder and URL. Assigning it to the field lets stopServer shut
        // it down after the test.
        server = new OtaServerStandIn(packages, app.getString(R.string.ota_server_url));
        tap(activity, "Try again");
        waitFor(activity, () -> screen(activity).contains(AVAILABLE));
    }

    @Test
    public void theErrorDialogKeepsWorkingAfterRecreation() throws Exception {
        server.stop();
        // The controller is kept so the same activity can be recreated while the error is on
        // screen.
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        waitFor(controller.get(), () -> screen(controller.get()).contains(ERROR));

        server = new OtaServerStandIn(packages, app.getString(R.string.ota_server_url));
        UpdateActivity again = controller.recreate().get();
        // press is used without waiting, so the recreated activity must show "Try again" at once.
        // Right after the press the error must already be gone.
        press(again, "Try again");
        assertFalse(screen(again), screen(again).contains(ERROR));
    }

    @Test
    public void returningToTheUpdaterKeepsItsScreen() throws Exception {
        makePackage(packages, "DB-J101", false, false);
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        waitFor(controller.get(), () -> screen(controller.get()).contains(AVAILABLE));

        // A full trip to the background and back. Idling the main looper then runs any posted work
        // before the screen is read.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(controller.get()).contains(AVAILABLE));
    }

    @Test
    public void onlineFullUpdateDownloadsAndRebootsToRecovery() throws Exception {
        // wipe is true, so the recovery command must ask for a data wipe.
        File pack = makePackage(packages, "DB-J101", false, true);
        UpdateActivity activity = open();
        tap(activity, "Update now");
        tap(activity, "OK");
        waitFor(activity, () -> !rebootReasons().isEmpty());

        File downloaded = new File(OtaUpdateUtils.getPackagePath(), "DB-J101.zip");
        // The downloaded file must match the served package byte for byte.
        assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertTrue(recoveryCommandText().startsWith("--update_package=" + downloaded + "\n--wipe_data\n"));
        // Exactly one reboot, and it goes to recovery.
        assertEquals(Collections.singletonList("recovery"), rebootReasons());
        assertTrue(screen(activity).contains("Downloading update\n  100%"));
    }

    /** Runs an online A/B update to its done screen */
    private UpdateActivity updateAb() throws Exception {
        makePackage(packages, "DB-J102", true, false);
        UpdateActivity activity = open();
        tap(activity, "Update now");
        tap(activity, "OK");
        waitFor(activity, () -> screen(activity).contains(DONE));
        return activity;
    }

    @Test
    public void onlineAbUpdatePreparesReportsProgressAndEnds() throws Exception {
        updateAb();
        // A/B ends with service status 4 and the "handleMessage: 4" log line, and it never reboots
        // by itself.
        assertEquals(4, serviceStatus());
        assertTrue(log().contains("handleMessage: 4\n"));
        assertTrue(log().contains("onProgressAB= 100\n"));
        assertTrue(rebootReasons().isEmpty());
    }

    @Test
    public void aFailedAbUpdateShowsTheError() throws Exception {
        File pack = makePackage(packages, "DB-J102", true, false);
        try (RandomAccessFile file = new RandomAccessFile(pack, "rw")) {
            // One byte of the stored payload, so that its hash no longer matches
            file.seek(file.length() - 1000);
            // The central directory and end record after payload.bin take far less than 1000
            // bytes, so this offset falls inside the 20000 stored payload bytes. XOR 1 flips its
            // lowest bit, so the byte always changes.
            int value = file.read();
            file.seek(file.length() - 1000);
            file.write(value ^ 1);
        }
        UpdateActivity activity = open();
        tap(activity, "Update now");
        tap(activity, "OK");
        waitFor(activity, () -> screen(activity).contains(ERROR));
        assertFalse(screen(activity).contains(DONE));
        // After the failure the service status is back to 0 rather than left at an in-progress
        // value.
        assertEquals(0, serviceStatus());
    }

    @Test
    public void localUpdateCopiesAndInstallsTheStorageZip() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // The storage root is created so the package can be written there for the local scan to
        // find.
        root.mkdirs();
        File pack = makePackage(root, "DB-J103", false, false);
        UpdateActivity activity = open();
        tap(activity, "Local update");
        // The confirmation names the full path of the zip found on storage.
        waitFor(activity, () -> screen(activity).contains("Install this package?\n  " + pack + "\n"));
        tap(activity, "OK");
        waitFor(activity, () -> !rebootReasons().isEmpty());

        File copied = new File(OtaUpdateUtils.getPackagePath(), "DB-J103.zip");
        assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(copied.toPath()));
        // The package is copied into the package path first. No wipe was asked for, so the locale
        // line follows the package line directly.
        assertTrue(recoveryCommandText().startsWith("--update_package=" + copied + "\n--locale="));
    }

    @Test
    public void localUpdateWithoutOrWithABadZip() throws Exception {
        UpdateActivity activity = open();
        tap(activity, "Local update");
        // With nothing on storage, the message is shown. Adding a zip and pressing Try again then
        // rescans and finds it.
        waitFor(activity, () -> screen(activity).contains("No update package found on the storage"));

        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        Files.write(new File(root, "DB-J104.zip").toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        tap(activity, "Try again");
        waitFor(activity, () -> screen(activity).contains("Install this package?"));
        tap(activity, "OK");
        // The non-zip file is offered, but installing it must end in the error screen and never
        // reboot.
        waitFor(activity, () -> screen(activity).contains(ERROR));
        assertTrue(rebootReasons().isEmpty());
    }

    @Test
    public void failedDownloadShowsTheErrorAndTryAgainDownloadsAgain() throws Exception {
        File pack = makePackage(packages, "DB-J101", false, false);
        UpdateActivity activity = open();
        waitFor(activity, () -> screen(activity).contains(AVAILABLE));
        // Moving the package away after the check keeps the offer on screen but makes the download
        // fail. Moving it back lets Try again download it.
        File aside = new File(temp.getRoot(), "aside.zip");
        assertTrue(pack.renameTo(aside));
        tap(activity, "Update now");
        tap(activity, "OK");
        waitFor(activity, () -> screen(activity).contains(ERROR));

        assertTrue(aside.renameTo(pack));
        tap(activity, "Try again");
        waitFor(activity, () -> !rebootReasons().isEmpty());
    }

    @Test
    public void aStartWhileAnUpdateRunsIsOnlyAToast() throws Exception {
        makePackage(packages, "DB-J101", false, false);
        UpdateActivity activity = open();
        waitFor(activity, () -> screen(activity).contains(AVAILABLE));
        // Two starts back to back. The second must only toast, and exactly one reboot must follow.
        activity.startUpdate(false);
        activity.startUpdate(false);
        waitFor(activity, () -> "An update is already running".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(activity, () -> !rebootReasons().isEmpty());

        assertFalse(screen(activity).contains(ERROR));
        assertEquals(1, rebootReasons().size());
    }

    @Test
    public void doneScreenRebootsOrResets() throws Exception {
        UpdateActivity activity = updateAb();
        Map<?, ?> abCallbacks = ReflectionHelpers.getStaticField(OTAUpdateService2.class, "abCallbacks");
        // A finished A/B update leaves one entry in the service's static abCallbacks, and Reset
        // must remove it.
        assertEquals(1, abCallbacks.size());

        tap(activity, "Reset");
        // The click returns at once; the texts change later.
        assertTrue(screen(activity).contains(DONE));
        waitFor(activity, () -> screen(activity).contains("Update undone\n  The installed update will not start"));
        assertTrue(abCallbacks.isEmpty());
        tap(activity, "Reboot");
        // The Reboot button reboots with an empty reason, unlike the "recovery" reason of a full
        // update.
        assertEquals(Collections.singletonList(""), rebootReasons());
    }

    @Test
    public void launchWithAValidatedReleaseShowsItOrForcesIt() throws Exception {
        makePackage(packages, "DB-J101", false, false);
        // The download URL is built by replacing "/check" in the server URL with
        // "/files/DB-J101.zip", so it points at the package in packages.
        String path = app.getString(R.string.ota_server_url).replace("/check", "/files/DB-J101.zip");
        // Command 0 only shows the passed release, with its notes, and never starts installing by
        // itself.
        UpdateActivity shown = open(validated(0, "{\"buildNumber\":\"DB-J101\",\"path\":\"" + path
                + "\",\"releaseNotes\":\"Pushed\"}"));
        waitFor(shown, () -> screen(shown).contains(AVAILABLE));
        tap(shown, "Update now");
        waitFor(shown, () -> screen(shown).contains("dialog:\n  Pushed\n"));
        assertTrue(rebootReasons().isEmpty());

        // Command 2 with force true installs without any tap, ending in a reboot to recovery.
        UpdateActivity forced = open(validated(2, "{\"buildNumber\":\"DB-J101\",\"path\":\"" + path
                + "\",\"force\":true}"));
        waitFor(forced, () -> !rebootReasons().isEmpty());
        assertEquals("recovery", rebootReasons().get(0));
    }

    /**
     * Puts the release JSON in a Bundle under JSON_RESPONSE, attaches it as EXTRA_VALIDATED_ROM,
     * and adds the command int.
     */
    private Intent validated(int command, String json) {
        Bundle release = new Bundle();
        release.putString("JSON_RESPONSE", json);
        return new Intent(app, UpdateActivity.class)
                .putExtra("EXTRA_VALIDATED_ROM", release)
                .putExtra("com.android.update.extra.COMMAND", command);
    }

    @Test
    public void anAbUpdateOutlivesTheScreenAndReopeningShowsDone() throws Exception {
        makePackage(packages, "DB-J102", true, false);
        ActivityController<UpdateActivity> first = Robolectric.buildActivity(UpdateActivity.class).setup();
        tap(first.get(), "Update now");
        tap(first.get(), "OK");
        // The first activity is destroyed while the A/B install runs, and the service must still
        // reach status 4.
        first.pause().stop().destroy();
        waitFor(first.get(), () -> serviceStatus() == 4);

        UpdateActivity again = open();
        // A new activity must pick up the finished update from the service and show the done
        // screen.
        waitFor(again, () -> screen(again).contains(DONE));
    }
}
