/*
 * Callback that receives all the results a scan gathered, as one list.
 */
package scanner;

import android.bluetooth.le.ScanResult;

import java.util.ArrayList;

/** Receives the raw results of a scan. */
public interface ScanResultListener {
  void onScanResults(ArrayList<ScanResult> scanResults);
}
