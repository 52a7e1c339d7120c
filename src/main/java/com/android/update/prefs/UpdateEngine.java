/*
 * Finds the newest A/B package in OtaUpdateUtils' package path and reads payload_properties.txt
 * from it. It locates the stored payload.bin bytes by parsing the zip headers itself, then hands
 * the file URL, offset, size and properties to the platform update_engine. prepareUpdate must
 * succeed before applyUpdate, which otherwise refuses. The prepared fields are shared between
 * those two calls, and both are synchronized, as is cancelUpdate. Engine reports arrive on the
 * engine's own thread and go out through the four optional listeners, with outcomes mapped to the
 * STATE constants.
 */
package com.android.update.prefs;

import android.os.UpdateEngineCallback;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies the A/B package in the package path through the device's update_engine. The engine
 * streams payload.bin straight out of the package, so prepareUpdate finds where that stored entry
 * lies in the file, and applyUpdate hands it over with the lines of payload_properties.txt.
 */
public class UpdateEngine {

    private static final String TAG = "UpdateEngine";

    /**
     * Values given to the state listener: RUNNING when applyUpdate starts, then REBOOT_REQUIRED or
     * ERROR from the engine's result code, or ERROR when the apply call itself throws.
     */
    public static final int STATE_ERROR = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_REBOOT_REQUIRED = 5;

    /**
     * Null until engine() first builds and binds it; only synchronized methods reach engine().
     */
    private android.os.UpdateEngine engine;

    /**
     * Any listener may stay null, since each report checks before calling it. A later setter
     * replaces the earlier listener.
     */
    private IntConsumer onStateChange;
    private IntConsumer onStatusUpdate;
    private IntConsumer onPayloadApplicationComplete;
    private DoubleConsumer onProgressUpdate;

    /**
     * Filled by prepareUpdate. payloadUrl is set last, after every other field, so it alone marks
     * a complete preparation.
     */
    private String payloadUrl;
    private long payloadOffset;
    private long payloadSize;
    private String[] payloadProperties;

    public void setOnStateChangeListener(IntConsumer listener) {
        onStateChange = listener;
    }

    public void setOnStatusUpdateListener(IntConsumer listener) {
        onStatusUpdate = listener;
    }

    public void setOnPayloadApplicationCompleteListener(IntConsumer listener) {
        onPayloadApplicationComplete = listener;
    }

    public void setOnProgressUpdateListener(DoubleConsumer listener) {
        onProgressUpdate = listener;
    }

    /**
     * Find the A/B package in the package path and the payload inside it
     *
     * @throws EngineErrors.EngineException when there is no A/B package or it holds no payload
     */
    public synchronized void prepareUpdate() throws EngineErrors.EngineException {
        // Cleared first, so a failed prepare leaves applyUpdate refusing instead of reusing an
        // older package.
        payloadUrl = null;
        // listFiles gives null when the path is missing or unreadable, which falls through to the
        // no-package error.
        File[] files = new File(OtaUpdateUtils.getPackagePath()).listFiles();
        File packageFile = null;
        if (files != null) {
            for (File file : files) {
                // Among several A/B packages the most recently modified one wins; e.g. files
                // stamped 100 and 200 give the one at 200.
                if (file.isFile() && OtaUpdateUtils.isAbPackage(file)
                        && (packageFile == null || file.lastModified() > packageFile.lastModified())) {
                    packageFile = file;
                }
            }
        }
        if (packageFile == null) {
            throw new EngineErrors.EngineException("No A/B package in " + OtaUpdateUtils.getPackagePath());
        }
        // The zip is closed on every path, including the EngineException thrown inside.
        try (ZipFile zipFile = new ZipFile(packageFile)) {
            ZipEntry properties = zipFile.getEntry("payload_properties.txt");
            if (properties == null) {
                throw new EngineErrors.EngineException("No payload_properties.txt in " + packageFile);
            }
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    zipFile.getInputStream(properties), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            // Each line is passed on unchanged as one property string for applyPayload.
            payloadProperties = lines.toArray(new String[0]);
            // findStoredEntry runs first and throws when payload.bin is absent or compressed, so
            // the getEntry below is known to find it. For a stored entry the size equals the bytes
            // on disk, which is the length the engine reads.
            payloadOffset = findStoredEntry(packageFile, "payload.bin");
            payloadSize = zipFile.getEntry("payload.bin").getSize();
        } catch (IOException e) {
            throw new EngineErrors.EngineException("Can't read " + packageFile, e);
        }
        // A file URL plus an offset lets the engine read payload.bin in place without extracting
        // it.
        payloadUrl = "file://" + packageFile.getAbsolutePath();
        Log.i(TAG, "Prepared " + payloadUrl + " offset=" + payloadOffset + " size=" + payloadSize);
    }

    /**
     * Hand the prepared payload to update_engine
     *
     * @throws EngineErrors.EngineException when nothing is prepared or the engine refuses it
     */
    public synchronized void applyUpdate() throws EngineErrors.EngineException {
        if (payloadUrl == null) {
            throw new EngineErrors.EngineException("No update prepared");
        }
        // RUNNING goes first: the engine may report its end before applyPayload returns.
        setState(STATE_RUNNING);
        try {
            // The first apply binds the engine here, inside this synchronized method, so binding
            // happens once.
            engine().applyPayload(payloadUrl, payloadOffset, payloadSize, payloadProperties);
        } catch (RuntimeException e) {
            // A runtime failure of the binder call reaches the state listener as ERROR before
            // being rethrown as an EngineException.
            setState(STATE_ERROR);
            throw new EngineErrors.EngineException("update_engine refused the payload", e);
        }
    }

    /**
     * A failed cancel is only logged, so callers need no error handling. This call also binds the
     * engine if nothing has bound it yet.
     */
    public synchronized void cancelUpdate() {
        try {
            engine().cancel();
        } catch (RuntimeException e) {
            Log.w(TAG, "Cancel failed", e);
        }
    }

    /**
     * update_engine is bound on first use, and reports on its own thread.
     */
    private android.os.UpdateEngine engine() {
        if (engine == null) {
            engine = new android.os.UpdateEngine();
            // The callback methods run on the engine's reporting thread, not the caller's, so
            // listeners can't assume a UI thread.
            engine.bind(new UpdateEngineCallback() {
                @Override
                public void onStatusUpdate(int status, float percent) {
                    if (onStatusUpdate != null) {
                        onStatusUpdate.accept(status);
                    }
                    // Only these two statuses reach the progress listener; every status still
                    // reaches the status listener above.
                    if (status == android.os.UpdateEngine.UpdateStatusConstants.DOWNLOADING
                            || status == android.os.UpdateEngine.UpdateStatusConstants.FINALIZING) {
                        if (onProgressUpdate != null) {
                            onProgressUpdate.accept(percent);
                        }
                    }
                }

                @Override
                public void onPayloadApplicationComplete(int errorCode) {
                    // The state listener hears the outcome before the completion listener gets the
                    // raw error code.
                    setState(errorCode == android.os.UpdateEngine.ErrorCodeConstants.SUCCESS
                            ? STATE_REBOOT_REQUIRED : STATE_ERROR);
                    if (onPayloadApplicationComplete != null) {
                        onPayloadApplicationComplete.accept(errorCode);
                    }
                }
            });
        }
        return engine;
    }

    /**
     * Shared by applyUpdate and the engine callback; it does nothing when no state listener is
     * set.
     */
    private void setState(int state) {
        if (onStateChange != null) {
            onStateChange.accept(state);
        }
    }

    /**
     * Offset of a stored (uncompressed) entry's data in a zip file, read from the central
     * directory and the entry's local header.
     */
    private static long findStoredEntry(File file, String name) throws IOException, EngineErrors.EngineException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // The end-of-central-directory record is 22 bytes plus a comment of at most 0xffff
            // bytes, so it must lie within this tail. A 1000-byte file is read whole.
            int tailSize = (int) Math.min(raf.length(), 22 + 0xffff);
            ByteBuffer tail = ByteBuffer.allocate(tailSize).order(ByteOrder.LITTLE_ENDIAN);
            raf.seek(raf.length() - tailSize);
            raf.readFully(tail.array());
            // Scans backwards from the last place a 22-byte record fits, looking for its
            // little-endian signature, so a trailing comment is skipped over.
            int end = tailSize - 22;
            while (end >= 0 && tail.getInt(end) != 0x06054b50) {
                end--;
            }
            if (end < 0) {
                throw new EngineErrors.EngineException("Not a zip file: " + file);
            }
            // End-record fields: total entry count at 10, central directory size at 12 and its
            // start offset at 16. Each is read as an unsigned value.
            int count = tail.getShort(end + 10) & 0xffff;
            ByteBuffer dir = ByteBuffer.allocate(tail.getInt(end + 12)).order(ByteOrder.LITTLE_ENDIAN);
            raf.seek(tail.getInt(end + 16) & 0xffffffffL);
            raf.readFully(dir.array());
            byte[] wanted = name.getBytes(StandardCharsets.UTF_8);
            for (int i = 0, at = 0; i < count; i++) {
                // Each central directory header is 46 fixed bytes followed by name, extra field
                // and comment, whose lengths sit at 28, 30 and 32. E.g. an 11-byte name with no
                // extra field or comment puts the next header 57 bytes on.
                int nameLength = dir.getShort(at + 28) & 0xffff;
                int next = at + 46 + nameLength + (dir.getShort(at + 30) & 0xffff) + (dir.getShort(at + 32) & 0xffff);
                byte[] entryName = new byte[nameLength];
                dir.position(at + 46);
                dir.get(entryName);
                if (Arrays.equals(entryName, wanted)) {
                    // The compression method sits at offset 10; only an uncompressed entry can be
                    // streamed straight from the file.
                    if (dir.getShort(at + 10) != ZipEntry.STORED) {
                        throw new EngineErrors.EngineException(name + " is compressed in " + file);
                    }
                    // The offset of the entry's local header, an unsigned 32-bit value at 42.
                    long header = dir.getInt(at + 42) & 0xffffffffL;
                    ByteBuffer local = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
                    raf.seek(header);
                    raf.readFully(local.array());
                    // Data starts after the 30-byte local header and its own name and extra
                    // lengths, which can differ from the central directory's. E.g. a header at
                    // 1000 with an 11-byte name and no extra field gives 1041.
                    return header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
                }
                at = next;
            }
            // Reached when no header name matches byte for byte.
            throw new EngineErrors.EngineException("No " + name + " in " + file);
        }
    }
}
