/*
 * Any packet that fails ends the write, and onWriteSuccess gets the whole data and the packet size
 * that was used.
 */
package callback;

import com.example.sy_bluetooth_plugin.ble.exception.BleException;

/** Answers a write, once after its last packet. */
public abstract class BleWriteCallback {

  public abstract void onWriteSuccess(int writeType, int packetSize, byte[] data);

  public abstract void onWriteFailure(BleException exception);
}
