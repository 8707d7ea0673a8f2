/*
 * Below Android 8, or for a device that is not connected, BleManager.setPreferredPhy reports only
 * onSetPhyFailure.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers a preferred PHY request with the tx PHY reported. */
public abstract class BleSetPhyCallback {

  public abstract void onSetPhyFailure(BleException exception);

  public abstract void onSetPhySuccess(int phy);
}
