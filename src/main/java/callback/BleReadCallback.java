/*
 * BleManager.read calls these on the main thread, and onReadSuccess gets the value the stack read.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers a characteristic read. */
public abstract class BleReadCallback {

  public abstract void onReadSuccess(byte[] data);

  public abstract void onReadFailure(BleException exception);
}
