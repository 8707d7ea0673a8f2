/*
 * BleManager.startIndicate answers once the descriptor write settles, then passes each indicated
 * value on until stopIndicate.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers an indication start, then receives each change of the characteristic. */
public abstract class BleIndicateCallback {

  public abstract void onIndicateSuccess();

  public abstract void onIndicateFailure(BleException exception);

  public abstract void onCharacteristicChanged(byte[] data);
}
