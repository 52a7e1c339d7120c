/*
 * The start: runs the updater under Robolectric (the host Android here) with the stand-ins of its
 * peers: the device-control app, the OTA server over a folder of packages, update_engine and, at
 * /system/bin/getprop, getprop. It opens UpdateActivity (or TestActivity with -Dscreen=test),
 * presses the given labels one after the other, and prints what the screen shows after each.
 *
 *   mvn -B test -Dtest=OtaHost -Dpackages=<folder> [-DlocalAllowed=true] [-Dlocal=<zip>]
 *       [-Drom=<release json> -Dcommand=0|2] [-Dpress="Update now,OK"]
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.support.aidl.BundleService;

import com.android.update.newui.TestActivity;
import com.android.update.newui.UpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ps.hadara.otaupdate.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtaHost {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtaServerStandIn server = new OtaServerStandIn(new File(System.getProperty("packages", ".")),
                app.getString(R.string.ota_server_url));
        try {
            BundleService control = BundleService.Stub.asInterface(DeviceControlStandIn.install(app));
            control.setProperty("enabled", "true");
            control.setProperty("local_allowed", System.getProperty("localAllowed", "false"));
            UpdateEngineStandIn.register();
            if (System.getProperty("local") != null) {
                File zip = new File(System.getProperty("local"));
                Environment.getExternalStorageDirectory().mkdirs();
                Files.copy(zip.toPath(), new File(Environment.getExternalStorageDirectory(), zip.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            Activity activity;
            if ("test".equals(System.getProperty("screen"))) {
                activity = Robolectric.buildActivity(TestActivity.class).setup().get();
            } else {
                Intent intent = new Intent(app, UpdateActivity.class);
                if (System.getProperty("rom") != null) {
                    Bundle release = new Bundle();
                    release.putString("JSON_RESPONSE", new String(Files.readAllBytes(
                            new File(System.getProperty("rom")).toPath()), StandardCharsets.UTF_8));
                    intent.putExtra("EXTRA_VALIDATED_ROM", release);
                    intent.putExtra("com.android.update.extra.COMMAND", Integer.getInteger("command", 0));
                }
                activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
            }
            settle(activity);
            print(activity, "opened");
            for (String label : System.getProperty("press", "").split(",")) {
                if (!label.trim().isEmpty()) {
                    press(activity, label.trim());
                    settle(activity);
                    print(activity, "pressed " + label.trim());
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity, String step) throws Exception {
        System.out.println("---- " + step + " ----\n" + screen(activity));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TestActivity")) {
            System.out.println("log: " + item.msg);
        }
        ShadowLog.clear();
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        for (String reason : shadowOf(power).getRebootReasons()) {
            System.out.println("reboot: \"" + reason + "\"");
            File command = new File(Environment.getDownloadCacheDirectory(), "recovery/command");
            if ("recovery".equals(reason) && command.isFile()) {
                System.out.print(new String(Files.readAllBytes(command.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Runs the main looper, its clock four times as fast as real time so that delayed screen
     * changes show too, until the screen has not changed for 1.5 s (at most 60 s).
     */
    public static void settle(Activity activity) throws InterruptedException {
        String last = null;
        long stableSince = System.currentTimeMillis();
        for (long end = stableSince + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(200));
            String now = screen(activity);
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 1500) {
                return;
            }
        }
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds (at
     * most 20 s).
     */
    public static void waitFor(Activity activity, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("Timed out; the screen shows:\n" + screen(activity));
    }

    /**
     * The texts of the showing dialogs, then of the activity: list items and buttons in brackets.
     */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View window : windows(activity)) {
            text.append(window == activity.getWindow().getDecorView() ? "screen:\n" : "dialog:\n");
            describe(window, text);
        }
        return text.toString();
    }

    /** The showing dialogs' views, then the activity's */
    private static List<View> windows(Activity activity) {
        List<View> windows = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    windows.add(dialog.getWindow().getDecorView());
                }
            }
        }
        windows.add(activity.getWindow().getDecorView());
        return windows;
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                text.append("  [").append(list.getAdapter().getItem(i)).append("]\n");
            }
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            String label = ((TextView) view).getText().toString();
            text.append(view instanceof Button ? "  [" + label + "]\n" : "  " + label + "\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /**
     * Presses the list item or button with this label, in a showing dialog first.
     */
    public static void press(Activity activity, String label) {
        for (View window : windows(activity)) {
            if (press(window, label)) {
                return;
            }
        }
        throw new IllegalArgumentException("No \"" + label + "\" on the screen:\n" + screen(activity));
    }

    private static boolean press(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    return list.performItemClick(null, i, list.getAdapter().getItemId(i));
                }
            }
        } else if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
