/*
 * Sends BLE library messages to android.util.Log under one fixed tag, at debug, info or error
 * level.
 */
package utils;

import android.util.Log;

/** Logs of the BLE library, under one tag. */
public class BleLog {

  private static final String TAG = "BleLog";

  public static void debug(String msg) {
    Log.d(TAG, msg);
  }

  public static void info(String msg) {
    Log.i(TAG, msg);
  }

  public static void error(String msg) {
    Log.e(TAG, msg);
  }
}
