/*
 * BleManager.startNotify drives it like the indicate callback, and no changes arrive after
 * stopNotify.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers a notification start, then receives each change of the characteristic. */
public abstract class BleNotifyCallback {

  public abstract void onNotifySuccess();

  public abstract void onNotifyFailure(BleException exception);

  public abstract void onCharacteristicChanged(byte[] data);
}
