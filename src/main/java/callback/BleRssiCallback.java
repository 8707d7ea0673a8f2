/*
 * BleManager.readRssi calls onRssiFailure when the device is not connected or the read cannot
 * start.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers an RSSI read. */
public abstract class BleRssiCallback {

  public abstract void onRssiFailure(BleException exception);

  public abstract void onRssiSuccess(int rssi);
}
