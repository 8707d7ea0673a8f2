/*
 * BleManager.readPhy drops the rx PHY, and below Android 8 it reports only failure.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers a PHY read with the tx PHY. */
public abstract class BleReadPhyCallback {

  public abstract void onReadPhyFailure(BleException exception);

  public abstract void onReadPhySuccess(int phy);
}
