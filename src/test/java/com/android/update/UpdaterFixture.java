/*
 * Base class for the updater's Robolectric tests. Before each test it resets OTAUpdateService2's
 * static state by reflection, gives each test a fresh packages folder served at the app's
 * ota_server_url, and binds DeviceControlStandIn with enabled and local_allowed set. After each
 * test it stops whichever server the field then holds. Subclasses drive UpdateActivity by button
 * label through the OtaHost helpers and check the outcome through serviceStatus, rebootReasons and
 * recoveryCommand. They use makePackage to build the zips that the server hands out or that a test
 * puts on storage.
 */
package com.android.update;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;

import app.support.aidl.BundleService;

import com.android.update.newui.UpdateActivity;
import com.android.update.services.OTAUpdateService2;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ps.hadara.otaupdate.R;
import standin.DeviceControlStandIn;
import standin.OtaServerStandIn;
import standin.UpdateEngineStandIn;

import static org.robolectric.Shadows.shadowOf;
import static standin.OtaHost.press;
import static standin.OtaHost.screen;
import static standin.OtaHost.waitFor;

/**
 * The updater's peers for a test: the OTA server over {@link #packages}, the device-control app
 * (Local update allowed) and update_engine; the service's process-wide state starts idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdaterFixture {

    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, so packages
     * written under it never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected Application app;
    protected File packages;
    protected OtaServerStandIn server;
    protected BundleService control;

    @Before
    public void startPeers() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a test within the same JVM. Resetting status to 0 and client to
        // null, and clearing abCallbacks, makes each test start as if the service had never run.
        // Without this, a test that ran after an A/B update would already see status 4.
        ReflectionHelpers.setStaticField(OTAUpdateService2.class, "status", 0);
        ReflectionHelpers.setStaticField(OTAUpdateService2.class, "client", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(OTAUpdateService2.class, "abCallbacks")).clear();
        packages = temp.newFolder("packages");
        // The server uses the same URL resource the app reads, so the app's requests reach the
        // files in packages.
        server = new OtaServerStandIn(packages, app.getString(R.string.ota_server_url));
        // asInterface wraps the raw binder in the BundleService proxy, so setProperty goes through
        // onTransact like a real call. The properties are set before any activity opens because
        // the configs answer is built from them when the listener registers.
        control = BundleService.Stub.asInterface(DeviceControlStandIn.install(app));
        control.setProperty("enabled", "true");
        control.setProperty("local_allowed", "true");
        UpdateEngineStandIn.register();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected UpdateActivity open() {
        return open(new Intent(app, UpdateActivity.class));
    }

    protected UpdateActivity open(Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    /** Presses the label once it shows */
    protected static void tap(Activity activity, String label) throws InterruptedException {
        // The screen text shows buttons as "[label]", so this waits until the button exists before
        // pressing it. Pressing early would miss a button that appears only after background work.
        waitFor(activity, () -> screen(activity).contains("[" + label + "]"));
        press(activity, label);
    }

    /** The build the device runs, from the getprop stand-in's file */
    protected static String installedBuild() throws Exception {
        // The prefix "ro.build.display.id=" is 20 characters long, so substring(20) keeps only the
        // value. For example, "ro.build.display.id=DB-J1" yields "DB-J1".
        for (String line : Files.readAllLines(Paths.get(System.getenv("GETPROP_FILE")))) {
            if (line.startsWith("ro.build.display.id=")) {
                return line.substring(20);
            }
        }
        // A file without that property fails the test rather than returning null.
        throw new AssertionError("no ro.build.display.id");
    }

    protected int serviceStatus() {
        // Reads the private static field by reflection. The tests compare it with 0 (idle) and 4.
        return ReflectionHelpers.getStaticField(OTAUpdateService2.class, "status");
    }

    protected List<String> rebootReasons() {
        // Robolectric's shadow records each reboot reason instead of rebooting, so tests can wait
        // for the list to become non-empty and check its contents.
        return shadowOf((PowerManager) app.getSystemService(PowerManager.class)).getRebootReasons();
    }

    protected File recoveryCommand() {
        // This is where the updater is expected to write the recovery command, under the download
        // cache directory.
        return new File(Environment.getDownloadCacheDirectory(), "recovery/command");
    }

    /**
     * Writes an OTA package for this device: full, or A/B with a stored payload.bin that
     * update_engine accepts; wipe adds ota-wipe=yes.
     */
    protected static File makePackage(File folder, String name, boolean ab, boolean wipe) throws Exception {
        File file = new File(folder, name + ".zip");
        // pre-device and post-build both use Build.DEVICE, so the package matches the running
        // device, and the build id in post-build is the given name. For example, name "DB-J101"
        // gives post-build=Box/<device>/<device>:15/DB-J101/1:<type>/<tags>. Every line ends with
        // a newline whether or not the wipe line is added.
        String metadata = "ota-type=" + (ab ? "AB" : "BLOCK") + "\npre-device=" + Build.DEVICE
                + "\npost-build=Box/" + Build.DEVICE + "/" + Build.DEVICE + ":15/" + name + "/1:" + Build.TYPE + "/" + Build.TAGS
                + (wipe ? "\nota-wipe=yes\n" : "\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write(metadata.getBytes(StandardCharsets.UTF_8));
            if (ab) {
                // Seed 7 makes the 20000 bytes the same on every run. The first four bytes are
                // then replaced by the ASCII header "CrAU".
                byte[] payload = new byte[20000];
                new Random(7).nextBytes(payload);
                System.arraycopy("CrAU".getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
                // The hash and size are computed after the header is written, so FILE_HASH (the
                // Base64 SHA-256) and FILE_SIZE=20000 describe exactly the bytes that end up in
                // payload.bin.
                String properties = "FILE_HASH=" + Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(payload)) + "\nFILE_SIZE=" + payload.length + "\n";
                zip.putNextEntry(new ZipEntry("payload_properties.txt"));
                zip.write(properties.getBytes(StandardCharsets.UTF_8));
                ZipEntry entry = new ZipEntry("payload.bin");
                CRC32 crc = new CRC32();
                crc.update(payload);
                // A STORED entry keeps payload.bin uncompressed inside the zip. ZipOutputStream
                // requires its size and CRC before putNextEntry and rejects the entry without
                // them. The compressed case is refused by the engine, as
                // updateEngineRefusesWhatItCannotStream shows.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(payload.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(payload);
            }
        }
        return file;
    }
}
