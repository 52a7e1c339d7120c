/*
 * Stand-in for the device's update_engine daemon, registered as "android.os.UpdateEngineService"
 * with Robolectric's ShadowServiceManager, so that android.os.UpdateEngine talks to it. It writes
 * no partitions: applyPayload reads the payload it is given on a thread of its own (the magic
 * "CrAU", FILE_SIZE and FILE_HASH, the base64 SHA-256, of the header lines), reports
 * DOWNLOADING progress as it reads, then success (after UPDATED_NEED_REBOOT) or an error code;
 * cancel stops it with USER_CANCELED.
 */
package standin;

import android.os.IUpdateEngine;
import android.os.IUpdateEngineCallback;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceSpecificException;
import android.os.UpdateEngine.ErrorCodeConstants;
import android.os.UpdateEngine.UpdateStatusConstants;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class UpdateEngineStandIn extends IUpdateEngine.Stub {

    /** update_engine's kUserCanceled */
    public static final int USER_CANCELED = 48;

    private volatile IUpdateEngineCallback callback;
    private volatile boolean cancelled;
    private Thread running;

    public static void register() {
        ShadowServiceManager.addBinderService("android.os.UpdateEngineService", IUpdateEngine.class, new UpdateEngineStandIn());
    }

    @Override
    public synchronized void applyPayload(String url, long offset, long size, String[] headers) {
        if (running != null && running.isAlive()) {
            throw new ServiceSpecificException(ErrorCodeConstants.ERROR, "An update is already running");
        }
        cancelled = false;
        running = new Thread(() -> {
            int result;
            try {
                result = apply(url, offset, size, headers);
            } catch (IOException | RemoteException | NoSuchAlgorithmException e) {
                result = ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
            }
            try {
                callback.onPayloadApplicationComplete(result);
            } catch (RemoteException ignored) {
            }
        }, "update_engine");
        running.start();
    }

    private int apply(String url, long offset, long size, String[] headers)
            throws IOException, RemoteException, NoSuchAlgorithmException {
        Map<String, String> properties = new HashMap<>();
        for (String header : headers) {
            String[] pair = header.split("=", 2);
            properties.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        if (!String.valueOf(size).equals(properties.get("FILE_SIZE"))) {
            return ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR;
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // Only a file: URL is read here, through java.io.File, unlike update_engine, which also
        // streams payloads over HTTP and HTTPS; no signature or manifest is checked either, only
        // the magic, the size and the hash.
        try (RandomAccessFile payload = new RandomAccessFile(new File(URI.create(url)), "r")) {
            byte[] magic = new byte[4];
            payload.seek(offset);
            payload.readFully(magic);
            if (size < magic.length || !"CrAU".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return ErrorCodeConstants.PAYLOAD_MISMATCHED_TYPE_ERROR;
            }
            sha256.update(magic);
            byte[] buffer = new byte[4096];
            long done = magic.length;
            int percent = -1;
            while (true) {
                if (done * 100 / size != percent) {
                    percent = (int) (done * 100 / size);
                    callback.onStatusUpdate(UpdateStatusConstants.DOWNLOADING, (float) done / size);
                }
                if (cancelled) {
                    return USER_CANCELED;
                }
                if (done == size) {
                    break;
                }
                int n = payload.read(buffer, 0, (int) Math.min(buffer.length, size - done));
                if (n < 0) {
                    return ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR;
                }
                sha256.update(buffer, 0, n);
                done += n;
            }
        }
        if (!Base64.getEncoder().encodeToString(sha256.digest()).equals(properties.get("FILE_HASH"))) {
            return ErrorCodeConstants.PAYLOAD_HASH_MISMATCH_ERROR;
        }
        callback.onStatusUpdate(UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
        return ErrorCodeConstants.SUCCESS;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean bind(IUpdateEngineCallback callback) {
        this.callback = callback;
        return true;
    }

    @Override
    public boolean unbind(IUpdateEngineCallback callback) {
        // The argument is ignored and whatever callback is bound is dropped, unlike update_engine,
        // which keeps several bound callbacks and removes only the one given.
        this.callback = null;
        return true;
    }

    @Override
    public void applyPayloadFd(ParcelFileDescriptor fd, long offset, long size, String[] headers) {
        throw new UnsupportedOperationException();
    }

    /**
     * Suspending and resuming throw here, unlike update_engine, which pauses a running update and
     * continues it later.
     */
    @Override
    public void suspend() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resume() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetStatus() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setShouldSwitchSlotOnReboot(String metadataFilename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void resetShouldSwitchSlotOnReboot() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean verifyPayloadApplicable(String metadataFilename) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long allocateSpaceForPayload(String metadataFilename, String[] headers) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cleanupSuccessfulUpdate(IUpdateEngineCallback callback) {
        throw new UnsupportedOperationException();
    }
}
