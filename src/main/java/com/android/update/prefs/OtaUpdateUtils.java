package com.android.update.prefs;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.update.Update;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AbstractFileFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ps.hadara.otaupdate.R;

/**
 * Static helpers for OTA package handling. packagePath is process-wide state: it is null until
 * initPackagePath runs and is read back through getPackagePath.
 */
public class OtaUpdateUtils {

    private static final String TAG = "OtaUpdateUtils";
    private static String packagePath = null;

    /**
     * Cancel all pending scheduled jobs
     */
    public static void cancelScheduledJobs(Context context) {
        // Looking up JobScheduler by class needs API 23, so on older releases no jobs are
        // cancelled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            js.cancelAll();
        }
    }

    /**
     * Copy the contents of the source file to the destination file, after checking that the
     * source package was built for this device
     *
     * @param sourcePath Source file's path
     * @param destPath Destination file's path
     * @param canceller Callback to receive if copy must stop
     * @throws IOException
     */
    public static void copyFile(String sourcePath, String destPath, CopyCanceller canceller) throws IOException {
        // A package whose metadata post-build line does not name this device's DEVICE, TYPE and
        // TAGS is refused with an unchecked RuntimeException rather than an IOException.
        if (!isCompatiblePackage(sourcePath)) {
            throw new RuntimeException("File Error");
        }
        Log.i(TAG, "copyFile from " + sourcePath + " to " + destPath);
        long doneSize = 0;
        long totalSize = 0;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {

            File dstFile = new File(destPath);
            // Any existing destination is replaced and made readable and writable by all users
            // before any data is written.
            if (dstFile.exists()) {
                dstFile.delete();
            }
            dstFile.createNewFile();
            dstFile.setReadable(true, false);
            dstFile.setWritable(true, false);
            inputStream = new FileInputStream(new File(sourcePath));
            inputChannel = inputStream.getChannel();
            outputStream = new FileOutputStream(new File(destPath));
            outputChannel = outputStream.getChannel();
            totalSize = inputChannel.size();

            while (doneSize < totalSize) {
                long length = totalSize - doneSize;
                // Cancellation is polled before each chunk. A cancelled copy returns normally and
                // leaves a partial destination file.
                if (canceller != null && canceller.isCancelled()) {
                    Log.d("Update", "copy file interrupt");
                    break;
                }
                // Chunks are at most 1024 bytes, so a 2500-byte source is copied as 1024, 1024 and
                // 452.
                long chunk = length > 1024L ? 1024L : length;
                // transferFrom writes at offset doneSize in the destination and reads from the
                // input channel's own position, which advances with each transfer.
                doneSize += outputChannel.transferFrom(inputChannel, doneSize, chunk);
            }
            Log.d("Update", "already copy " + doneSize + " from " + totalSize);
        } finally {
            try {
                inputStream.close();
                outputStream.close();
                inputChannel.close();
                outputChannel.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Write the recovery command file
     *
     * @param packageFile Local package path
     * @param commandFile Command file to write
     * @throws IOException
     */
    public static void writeRecoveryCommand(String packageFile, String commandFile, boolean wipe) throws IOException {
        // Clearing the cache defaults to true only when the package itself lives under /cache.
        writeRecoveryCommand(packageFile, commandFile, wipe, packageFile.startsWith("/cache"));
    }

    /**
     * Write the recovery command file
     *
     * @param packageFile Local package path
     * @param commandFile Command file to write
     * @param clearCache Command for recovery tool to clear the cache partition before flashing the
     *                   package file
     * @throws IOException
     */
    public static void writeRecoveryCommand(String packageFile, String commandFile, boolean wipe,
            boolean clearCache) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("--update_package=");
        builder.append(packageFile);
        builder.append("\n");
        // Wiping data also wipes the cache, but only below API 30. From API 30 on, neither branch
        // writes a --wipe_cache line.
        if (wipe) {
            builder.append("--wipe_data");
            builder.append("\n");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                builder.append("--wipe_cache");
                builder.append("\n");
            }
        } else if (clearCache && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            builder.append("--wipe_cache");
            builder.append("\n");
        }
        // Recovery receives the current default locale in Locale.toString form, e.g. "en_US".
        builder.append("--locale=");
        builder.append(Locale.getDefault().toString());
        builder.append("\n");

        Log.i(TAG, "Command: " + builder.toString());

        FileUtils.writeStringToFile(new File(commandFile), builder.toString(), "UTF-8", false);
        Log.i(TAG, "Wrote " + builder.toString().replace("\n", " ") + " to " + commandFile);
    }

    /** Read a boolean preference */
    public static boolean readBooleanPref(Context context, String preference, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                preference, defaultValue);
    }

    /**
     * Whether a particular package file is a valid and readable A/B OTA
     *
     * @param packageFile A file containing the OTA package
     * @return Whether the package is a readable A/B OTA
     */
    public static boolean isAbPackage(File packageFile) {
        // Only the first META-INF/com/android/metadata entry is read. The package counts as A/B
        // when a line starts with "ota-type=" and contains "AB" anywhere. An unreadable zip or
        // missing metadata gives false.
        boolean isAb = false;
        try (ZipFile zipFile = new ZipFile(packageFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals("META-INF/com/android/metadata")) {
                    boolean found = false;
                    InputStream inputStream = zipFile.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("ota-type=") && line.contains("AB")) {
                            found = true;
                            break;
                        }
                    }
                    inputStream.close();
                    isAb = found;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAb;
    }

    /**
     * Same scan as isAbPackage, except the post-build fingerprint
     * (brand/product/device:release/id/incremental:type/tags) must hold Build.DEVICE, TYPE and TAGS
     * as its fields. A zip that cannot be opened, or that has no metadata entry, counts
     * as incompatible.
     */
    private static boolean isCompatiblePackage(String sourcePath) {
        String device = Build.DEVICE;
        String type = Build.TYPE;
        String tags = Build.TAGS;
        boolean isCompatible = false;
        try (ZipFile zipFile = new ZipFile(new File(sourcePath))) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().equals("META-INF/com/android/metadata")) {
                    boolean found = false;
                    InputStream inputStream = zipFile.getInputStream(entry);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("post-build=") && line.contains("/" + device + ":")
                                && line.contains(":" + type + "/") && line.endsWith("/" + tags)) {
                            found = true;
                            break;
                        }
                    }
                    inputStream.close();
                    isCompatible = found;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCompatible;
    }

    public static void writeBooleanPref(Context context, String preference, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                context).edit();
        editor.putBoolean(preference, value).apply();
    }

    /**
     * Delete old "DB-J" packages in the given directory and use it as package path, falling back
     * to the A/B package path when the directory can't be read
     */
    public static void initPackagePath(String externalPath) {
        try {
            Iterator<File> iterator = FileUtils
                    .iterateFiles(new File(externalPath), new AbstractFileFilter() {
                        @Override
                        public boolean accept(File file, String name) {
                            return name.startsWith("DB-J");
                        }
                    }, null);
            while (iterator.hasNext()) {
                FileUtils.forceDelete(iterator.next());
            }
            // packagePath is set only when the whole scan finished without an exception. On an
            // exception, the A/B path from resources is tried the same way, once: when it can't
            // be read either, it stays the package path.
            packagePath = externalPath;
        } catch (Exception e) {
            Log.i(TAG, "No cache file, must be AB...");
            packagePath = Update.getInstance().getString(R.string.ota_package_path_ab);
            if (!packagePath.equals(externalPath)) {
                initPackagePath(packagePath);
            }
        }
    }

    /**
     * True only when ro.build.ab_update reads exactly "true". The property is read twice, and each
     * read spawns a getprop process.
     */
    public static boolean isAbDevice() {
        boolean isABDevice = false;
        try {
            isABDevice = getSystemProperty("ro.build.ab_update") != null
                    && getSystemProperty("ro.build.ab_update").equals("true");
        } catch (IOException e) {
            Log.i(TAG, "Non existing property");
        }
        return isABDevice;
    }

    public static String getSystemProperty(String key) throws IOException {
        // Runs getprop in a child process and returns only its first output line, or null when
        // nothing is printed.
        Process p = Runtime.getRuntime().exec(new String[]{"/system/bin/getprop", key});
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            return reader.readLine();
        } finally {
            p.destroy();
        }
    }

    public static boolean matchesDisplayId(String id) throws IOException {
        // Exact, case-sensitive comparison. A null id throws NullPointerException.
        return id.equals(getSystemProperty("ro.build.display.id"));
    }

    /**
     * Reboot the device into recovery
     */
    public static void rebootToRecovery() {
        // Running processes are stopped and cleaned up before the reboot request.
        // PowerManager.reboot requires the android.permission.REBOOT permission.
        ProcessUtils.stopRunningProcesses();
        ProcessUtils.cleanUpProcesses();
        PowerManager pm = (PowerManager) Update.getInstance().getSystemService(Context.POWER_SERVICE);
        pm.reboot("recovery");
    }

    public static String getPackagePath() {
        return packagePath;
    }

    /**
     * Polled by copyFile before each chunk. Returning true stops the copy and keeps whatever was
     * already written.
     */
    public interface CopyCanceller {

        boolean isCancelled();
    }

}
