/*
 * BleManager builds one of these from each scan result, or with zero rssi and no record for a
 * device it connects to by address. Name, address and bond state read straight through to the
 * wrapped BluetoothDevice.
 */
package com.example.sy_bluetooth_plugin.ble.data;

import android.bluetooth.BluetoothDevice;

/** A BluetoothDevice with what a scan saw of it. */
public class BleDevice {

  private final BluetoothDevice device;
  private final int rssi;
  private final byte[] scanRecord;
  private final long timestampNanos;

  public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
    this.device = device;
    this.rssi = rssi;
    this.scanRecord = scanRecord;
    this.timestampNanos = timestampNanos;
  }

  public BluetoothDevice getDevice() {
    return device;
  }

  public String getMac() {
    return device.getAddress();
  }

  public String getName() {
    return device.getName();
  }

  public int getRssi() {
    return rssi;
  }

  /**
   * Null when the scan result carried no record.
   */
  public byte[] getScanRecord() {
    return scanRecord;
  }

  public int getBondState() {
    return device.getBondState();
  }

  public boolean createBond() {
    return device.createBond();
  }
}
