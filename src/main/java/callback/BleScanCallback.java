/*
 * BleManager.scan calls onLeScan and then onScanning for every sighting, repeats included, while
 * onScanFinished gets each address's latest device.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.data.BleDevice;

import java.util.List;

/** Follows one scan: its start, each result, and the devices found when it ends. */
public abstract class BleScanCallback {

  public abstract void onScanStarted(boolean success);

  public abstract void onLeScan(BleDevice bleDevice);

  public void onScanning(BleDevice bleDevice) {
  }

  public abstract void onScanFinished(List<BleDevice> scanResultList);
}
