/*
 * BleManager.setMtu calls onSetMTUFailure when the device is not connected, when the request is
 * refused, or on a failing status.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers an MTU request with the MTU the stack reports. */
public abstract class BleMtuChangedCallback {

  public abstract void onSetMTUFailure(BleException exception);

  public abstract void onMtuChanged(int mtu);
}
