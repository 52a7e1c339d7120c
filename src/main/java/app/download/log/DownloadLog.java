/*
 * Sends debug and verbose messages to Android's Log only while logging is switched on; while it is
 * off, each method skips the call and returns 0.
 */
package app.download.log;

import android.util.Log;

public final class DownloadLog {
  private static String logTag = "ThinDownloadManager";

  /**
   * Starts false, so nothing is logged until setEnabled(true) is called; the flag is shared by
   * every caller of this class.
   */
  private static boolean enabled = false;

  public static int debug(String message) {
    if (enabled) {
      return Log.d(logTag, message);
    }
    return 0;
  }

  public static int verboseWithTag(String tag, String message) {
    if (enabled) {
      return Log.v(tag, message);
    }
    return 0;
  }

  public static void setEnabled(boolean enabled) {
    DownloadLog.enabled = enabled;
  }

  public static int verbose(String message) {
    if (enabled) {
      return Log.v(logTag, message);
    }
    return 0;
  }
}
