/*
 * BleManager makes these calls on the main thread, and onStartConnect always comes first.
 */
package callback;

import android.bluetooth.BluetoothGatt;

import com.example.sy_bluetooth_plugin.ble.data.BleDevice;
import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Follows one connection: its start, success or failure, and its end. */
public abstract class BleGattCallback {

  public abstract void onStartConnect();

  public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

  public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

  /**
   * Only a connection that reached onConnectSuccess ends here, and isActiveDisconnected is true
   * only when BleManager.disconnect closed it.
   */
  public abstract void onDisConnected(
      boolean isActiveDisconnected, BleDevice device, BluetoothGatt gatt, int status);
}
