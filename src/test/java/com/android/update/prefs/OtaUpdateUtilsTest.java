/*
 * Tests OtaUpdateUtils and related helpers directly, without the UI. Covered are the recovery
 * command text, telling A/B packages apart by their metadata, chunked and cancellable copying that
 * rejects packages for another device, clearing old zips when the package path is set, the update
 * engine refusing packages it cannot stream, and DownloadLog's on/off switch. Files are written
 * under the fixture's temporary folder, except where a test needs the updater's package path.
 */
package com.android.update.prefs;

import app.download.log.DownloadLog;

import com.android.update.Update;
import com.android.update.UpdaterFixture;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ps.hadara.otaupdate.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class OtaUpdateUtilsTest extends UpdaterFixture {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void recoveryCommandWipesDataOnlyWhenAsked() throws Exception {
        File command = new File(temp.getRoot(), "recovery/command");
        // Every command ends with a locale line built from the default locale.
        String locale = "--locale=" + Locale.getDefault() + "\n";

        // With wipe set, --wipe_data comes right after the package line.
        OtaUpdateUtils.writeRecoveryCommand("/data/ota/DB-J1.zip", command.getPath(), true);
        assertEquals("--update_package=/data/ota/DB-J1.zip\n--wipe_data\n" + locale, read(command));
        // From API 30 on, a package under /cache no longer asks for --wipe_cache.
        OtaUpdateUtils.writeRecoveryCommand("/cache/DB-J1.zip", command.getPath(), false);
        assertEquals("--update_package=/cache/DB-J1.zip\n" + locale, read(command));
    }

    @Test
    public void abPackagesAreToldByTheirMetadata() throws Exception {
        assertTrue(OtaUpdateUtils.isAbPackage(makePackage(temp.getRoot(), "DB-J1", true, false)));
        // A/B is read from the ota-type in the metadata, so the same builder with ab false gives a
        // non-A/B package.
        assertFalse(OtaUpdateUtils.isAbPackage(makePackage(temp.getRoot(), "DB-J2", false, false)));
        File junk = temp.newFile("DB-J3.zip");
        // An empty file is not a zip at all, and it must give false rather than throw.
        assertFalse(OtaUpdateUtils.isAbPackage(junk));
    }

    @Test
    public void copyFileCopiesInChunksUntilCancelled() throws Exception {
        File source = makePackage(temp.getRoot(), "DB-J1", true, false);
        File whole = new File(temp.getRoot(), "whole.zip");
        // A null cancel check copies the whole file.
        OtaUpdateUtils.copyFile(source.getPath(), whole.getPath(), null);
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(whole.toPath()));

        int[] polls = {0};
        File part = new File(temp.getRoot(), "part.zip");
        // The check answers false the first time it is called and true from then on. The copy
        // therefore stops with exactly one 1024-byte chunk written.
        OtaUpdateUtils.copyFile(source.getPath(), part.getPath(), () -> polls[0]++ > 0);
        assertEquals(1024, part.length());
    }

    @Test
    public void copyFileRefusesAPackageForAnotherDevice() throws Exception {
        File other = temp.newFile("DB-J9.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            // The post-build names device "other", which does not match Build.DEVICE.
            zip.write("post-build=Box/other/other:15/DB-J9/1:user/release-keys\n".getBytes(StandardCharsets.UTF_8));
        }
        File target = new File(temp.getRoot(), "copy.zip");
        assertThrows(RuntimeException.class, () -> OtaUpdateUtils.copyFile(other.getPath(), target.getPath(), null));
        // The refused copy must leave no target file behind.
        assertFalse(target.exists());
    }

    @Test
    public void initPackagePathClearsOldPackages() throws Exception {
        File folder = temp.newFolder("cache");
        File old = new File(folder, "DB-J1.zip");
        File kept = new File(folder, "notes.txt");
        assertTrue(old.createNewFile() && kept.createNewFile());

        // Old .zip files in the folder are deleted, other files are kept, and the folder becomes
        // the package path.
        OtaUpdateUtils.initPackagePath(folder.getPath());
        assertFalse(old.exists());
        assertTrue(kept.exists());
        assertEquals(folder.getPath(), OtaUpdateUtils.getPackagePath());

        // Neither this folder nor the A/B one can be read: the A/B one stays the package path.
        OtaUpdateUtils.initPackagePath(new File(folder, "missing").getPath());
        assertEquals(app.getString(R.string.ota_package_path_ab), OtaUpdateUtils.getPackagePath());
    }

    @Test
    public void updateEngineRefusesWhatItCannotStream() throws Exception {
        UpdateEngine engine = Update.getInstance().getUpdateEngine();
        // Applying with no package in the package path throws EngineException.
        assertThrows(EngineErrors.EngineException.class, engine::applyUpdate);

        File compressed = new File(OtaUpdateUtils.getPackagePath(), "DB-J5.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(compressed))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write("ota-type=AB\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            // payload.bin gets ZipOutputStream's default DEFLATED method, so prepareUpdate must
            // refuse it as compressed.
            zip.putNextEntry(new ZipEntry("payload.bin"));
            zip.write("CrAU".getBytes(StandardCharsets.US_ASCII));
        }
        EngineErrors.EngineException refused = assertThrows(EngineErrors.EngineException.class, engine::prepareUpdate);
        assertTrue(refused.getMessage().startsWith("payload.bin is compressed"));
    }

    @Test
    public void downloadLogWritesOnlyWhenEnabled() {
        // While disabled, debug writes nothing under the "ThinDownloadManager" tag.
        DownloadLog.setEnabled(false);
        DownloadLog.debug("off");
        assertTrue(ShadowLog.getLogsForTag("ThinDownloadManager").isEmpty());

        DownloadLog.setEnabled(true);
        try {
            DownloadLog.debug("on");
            // While enabled, debug uses the "ThinDownloadManager" tag and verboseWithTag uses the
            // tag it is given.
            DownloadLog.verboseWithTag("Other", "tagged");
        } finally {
            // Logging is switched off again in finally so later tests start with it disabled.
            DownloadLog.setEnabled(false);
        }
        assertEquals("on", ShadowLog.getLogsForTag("ThinDownloadManager").get(0).msg);
        assertEquals("tagged", ShadowLog.getLogsForTag("Other").get(0).msg);
    }
}
