/*
 * One shared instance, and init must run before any scan or connect, because both use the adapter
 * and application it stores. Only one platform scan is tracked at a time. Its results are posted
 * to the main thread and gathered per address until cancelScan or the scan timeout reports them.
 * Each connect creates a Connection, which is both the GATT callback and the holder of that
 * device's pending request callbacks, keyed by address in connections. Every stack event is
 * reposted to the main thread and dropped once its Connection is no longer current, so only the
 * current connection's requests get answers.
 */
package manager;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.example.sy_bluetooth_plugin.ble.data.BleDevice;
import com.example.sy_bluetooth_plugin.ble.exception.BleException;

import callback.BleGattCallback;
import callback.BleIndicateCallback;
import callback.BleMtuChangedCallback;
import callback.BleNotifyCallback;
import callback.BleReadCallback;
import callback.BleReadPhyCallback;
import callback.BleRssiCallback;
import callback.BleScanCallback;
import callback.BleSetPhyCallback;
import callback.BleWriteCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import scan.BleScanRuleConfig;
import scan.ScanConfig;
import scanner.ScanResultListener;

/**
 * Scans, connects by address and runs GATT operations; every answer reaches its callback on the
 * main thread.
 */
public class BleManager {

  private static final BleManager INSTANCE = new BleManager();
  /**
   * setNotification writes this descriptor to turn notifications or indications on and off, and a
   * characteristic that lacks it cannot be listened to.
   */
  private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  /**
   * Every callback, scan result and timeout is posted here, so user callbacks always run on the
   * main thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * One Connection per address. A new connect to the same address replaces the entry, and
   * Connection.post then ignores the older one's events.
   */
  private final Map<String, Connection> connections = new HashMap<>();
  private final Set<String> scannedAddresses = new HashSet<>();
  /**
   * Holds the latest device per address. LinkedHashMap keeps the order in which addresses were
   * first seen, and onScanFinished receives them in that order.
   */
  private final Map<String, BleDevice> scannedDevices = new LinkedHashMap<>();
  /**
   * A single Runnable instance, so that removeCallbacks can find the pending timeout by identity.
   */
  private final Runnable scanTimeout = this::cancelScan;
  private Application application;
  private MethodChannel methodChannel;
  private BluetoothManager bluetoothManager;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Read at each connect, so a change affects only later connects.
   */
  private long connectOverTime;
  /**
   * Copied into the connection when a write starts, so changing it does not alter a write already
   * in progress.
   */
  private int splitWriteNum;
  private ScanResultListener scanResultListener;
  private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
  private BluetoothLeScanner scanner;
  /**
   * Non-null only while a scan is tracked, and cancelScan both checks it and clears it.
   */
  private ScanCallback scanCallback;
  private BleScanCallback bleScanCallback;

  /**
   * A minimal consumer, so failure and data handlers can be passed as method references such as
   * callback::onReadFailure.
   */
  private interface Sink<T> {
    void accept(T value);
  }

  public static BleManager getInstance() {
    return INSTANCE;
  }

  public void init(Application application) {
    this.application = application;
    bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();
  }

  public void setMethodChannel(MethodChannel methodChannel) {
    this.methodChannel = methodChannel;
  }

  /** In milliseconds. */
  public void setConnectOverTime(long connectOverTime) {
    this.connectOverTime = connectOverTime;
  }

  /** The largest packet a write sends; longer data goes out in packets of this size. */
  public void setSplitWriteNum(int splitWriteNum) {
    this.splitWriteNum = splitWriteNum;
  }

  public void setScanResultListener(ScanResultListener scanResultListener) {
    this.scanResultListener = scanResultListener;
  }

  /** Emptied when a scan starts; the caller adds the addresses it reports. */
  public Set<String> getScannedAddresses() {
    return scannedAddresses;
  }

  public BluetoothManager getBluetoothManager() {
    return bluetoothManager;
  }

  public BluetoothAdapter getBluetoothAdapter() {
    return bluetoothAdapter;
  }

  public void initScanRule(BleScanRuleConfig scanRule) {
    this.scanRule = scanRule;
  }

  /** Ends any scan still running, then scans by the scan rule. */
  public void scan(final BleScanCallback callback) {
    cancelScan();
    scannedAddresses.clear();
    scannedDevices.clear();
    // getBluetoothLeScanner gives null when the adapter is off. The caller then hears only
    // onScanStarted(false) and never onScanFinished, since no scan was recorded.
    final BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();
    handler.post(() -> callback.onScanStarted(leScanner != null));
    if (leScanner == null) {
      return;
    }
    // A rule with no service UUIDs gives null filters, so every advertiser is reported. With
    // UUIDs, a device matching any one of them passes.
    List<ScanFilter> filters = null;
    if (scanRule.getServiceUuids() != null) {
      filters = new ArrayList<>();
      for (UUID uuid : scanRule.getServiceUuids()) {
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
      }
    }
    // ScanConfig.isForeground is read only at start, so a scan started in the background stays
    // low-power.
    ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanConfig.isForeground
                    ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
            .build();
    // Stored so that cancelScan, including its timed call, stops exactly this scan and reports to
    // this callback.
    scanner = leScanner;
    bleScanCallback = callback;
    scanCallback = new ScanCallback() {
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        handler.post(() -> onScanned(callback, result));
      }

      @Override
      public void onScanFailed(int errorCode) {
        // A failure after start arrives as another onScanStarted(false). scanCallback stays set,
        // so a later cancelScan still sends onScanFinished.
        handler.post(() -> callback.onScanStarted(false));
      }
    };
    leScanner.startScan(filters, settings, scanCallback);
    // A timeout of 0 or less leaves the scan running until cancelScan. For example, a timeout of
    // 10000 ends it 10 s later through scanTimeout.
    if (scanRule.getScanTimeOut() > 0) {
      handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }
  }

  private void onScanned(BleScanCallback callback, ScanResult result) {
    // getScanRecord can be null, and the device then carries no record bytes.
    ScanRecord record = result.getScanRecord();
    BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
            record == null ? null : record.getBytes(), result.getTimestampNanos());
    // Seeing the same address again overwrites its entry, but every sighting still reaches
    // onLeScan, onScanning and the listener.
    scannedDevices.put(device.getMac(), device);
    callback.onLeScan(device);
    callback.onScanning(device);
    if (scanResultListener != null) {
      // Each result reaches the listener on its own, as a one-element mutable list.
      scanResultListener.onScanResults(new ArrayList<>(Collections.singletonList(result)));
    }
  }

  public void cancelScan() {
    // Nothing runs when no scan is tracked, so a second call reports onScanFinished only once.
    if (scanCallback == null) {
      return;
    }
    // Without this, an old timeout could end a newer scan early. For example: start with 10 s,
    // cancel at 2 s, restart at 3 s, and the old timeout would stop the new scan at 10 s.
    handler.removeCallbacks(scanTimeout);
    scanner.stopScan(scanCallback);
    scanCallback = null;
    // Captured before posting, because a new scan may replace bleScanCallback before the post
    // runs.
    final BleScanCallback callback = bleScanCallback;
    // Copied now, so the list still describes this scan after the next scan clears scannedDevices.
    final List<BleDevice> found = new ArrayList<>(scannedDevices.values());
    handler.post(() -> callback.onScanFinished(found));
  }

  public void connect(String mac, BleGattCallback callback) {
    // The device is built from the address alone, with no rssi and no scan record.
    Connection connection =
            new Connection(new BleDevice(bluetoothAdapter.getRemoteDevice(mac), 0, null, 0), callback);
    // Registered before connectGatt, so the first state change finds this Connection current in
    // Connection.post.
    connections.put(connection.device.getMac(), connection);
    // Posted first, so onStartConnect always precedes the success, failure or timeout of this
    // connect.
    handler.post(callback::onStartConnect);
    // If service discovery has not finished by then, the timeout closes the connection and the
    // callback gets onConnectFail with ERROR_CODE_TIMEOUT.
    handler.postDelayed(connection.timeout, connectOverTime);
    // autoConnect is false, so this is a direct connect attempt, and the Connection itself
    // receives every GATT event.
    connection.gatt = connection.device.getDevice().connectGatt(application, false, connection);
  }

  public void disconnect(BleDevice device) {
    Connection connection = connections.get(device.getMac());
    if (connection != null) {
      // Closed as active with GATT_SUCCESS. A connected device gets onDisConnected(true, ...),
      // while one still connecting gets onConnectFail with "connect cancelled".
      connection.close(true, BluetoothGatt.GATT_SUCCESS,
              new BleException(BleException.ERROR_CODE_OTHER, "connect cancelled"));
    }
  }

  public void disconnectAllDevice() {
    // Iterates over a copy, because disconnect removes entries from connections.
    for (Connection connection : new ArrayList<>(connections.values())) {
      disconnect(connection.device);
    }
  }

  public void read(BleDevice device, String serviceUuid, String uuid, BleReadCallback callback) {
    // characteristic reports its own failure, so a null result only needs a return.
    BluetoothGattCharacteristic characteristic =
            characteristic(device, serviceUuid, uuid, callback::onReadFailure);
    if (characteristic == null) {
      return;
    }
    Connection connection = connections.get(device.getMac());
    // Each connection holds one read callback, and onCharacteristicRead answers whichever was set
    // last.
    connection.readCallback = callback;
    // A false return means the stack did not accept the read, for example while another GATT
    // request is still outstanding.
    if (!connection.gatt.readCharacteristic(characteristic)) {
      fail(callback::onReadFailure, "read not started");
    }
  }

  public void write(
          BleDevice device, String serviceUuid, String uuid, byte[] data, BleWriteCallback callback) {
    write(device, serviceUuid, uuid, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, callback);
  }

  public void writeWithoutResponse(
          BleDevice device, String serviceUuid, String uuid, byte[] data, BleWriteCallback callback) {
    write(device, serviceUuid, uuid, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
            callback);
  }

  private void write(BleDevice device, String serviceUuid, String uuid, byte[] data, int writeType,
          BleWriteCallback callback) {
    BluetoothGattCharacteristic characteristic =
            characteristic(device, serviceUuid, uuid, callback::onWriteFailure);
    if (characteristic == null) {
      return;
    }
    Connection connection = connections.get(device.getMac());
    // The write type stays on the characteristic for every packet of this write and is handed back
    // in onWriteSuccess.
    characteristic.setWriteType(writeType);
    connection.writeCallback = callback;
    connection.writeData = data;
    connection.writeOffset = 0;
    connection.writePacketSize = splitWriteNum;
    connection.writeNext(characteristic);
  }

  public void startNotify(
          BleDevice device, String serviceUuid, String uuid, BleNotifyCallback callback) {
    // Both listening modes share startListening, and only the descriptor value differs.
    startListening(device, serviceUuid, uuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
            callback::onNotifySuccess, callback::onNotifyFailure, callback::onCharacteristicChanged);
  }

  public void startIndicate(
          BleDevice device, String serviceUuid, String uuid, BleIndicateCallback callback) {
    startListening(device, serviceUuid, uuid, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
            callback::onIndicateSuccess, callback::onIndicateFailure,
            callback::onCharacteristicChanged);
  }

  /** Whether the stop was accepted. */
  public boolean stopNotify(BleDevice device, String serviceUuid, String uuid) {
    // Notifications and indications are turned off the same way, with the same disable value.
    return stopListening(device, serviceUuid, uuid);
  }

  /** Whether the stop was accepted. */
  public boolean stopIndicate(BleDevice device, String serviceUuid, String uuid) {
    return stopListening(device, serviceUuid, uuid);
  }

  private void startListening(BleDevice device, String serviceUuid, String uuid, byte[] value,
          Runnable success, Sink<BleException> failure, Sink<byte[]> listener) {
    BluetoothGattCharacteristic characteristic = characteristic(device, serviceUuid, uuid, failure);
    if (characteristic == null) {
      return;
    }
    Connection connection = connections.get(device.getMac());
    // Registered before the descriptor write, so changes that arrive right after enabling are not
    // missed.
    connection.listeners.put(characteristic, listener);
    // Each connection tracks one descriptor request, so a second start before the first answer
    // replaces these.
    connection.descriptorSuccess = success;
    connection.descriptorFailure = failure;
    if (!setNotification(connection.gatt, characteristic, true, value)) {
      fail(failure, "notification not set");
    }
  }

  private boolean stopListening(BleDevice device, String serviceUuid, String uuid) {
    // Failures are dropped here, and the false return is the only signal.
    BluetoothGattCharacteristic characteristic =
            characteristic(device, serviceUuid, uuid, exception -> { });
    if (characteristic == null) {
      return false;
    }
    Connection connection = connections.get(device.getMac());
    // Removed first, so changes already queued when this runs find no listener and are ignored.
    connection.listeners.remove(characteristic);
    // The disable write's answer is not awaited, and only the stack's acceptance is reported.
    return setNotification(connection.gatt, characteristic, false,
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
  }

  private static boolean setNotification(BluetoothGatt gatt,
          BluetoothGattCharacteristic characteristic, boolean enable, byte[] value) {
    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
    // Both halves are needed: setCharacteristicNotification only enables local delivery, while the
    // descriptor write asks the peripheral to send. The checks run in order, and the first false
    // stops the rest.
    return gatt.setCharacteristicNotification(characteristic, enable)
            && descriptor != null
            && descriptor.setValue(value)
            && gatt.writeDescriptor(descriptor);
  }

  public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
    Connection connection = connected(device, callback::onSetMTUFailure);
    if (connection == null) {
      return;
    }
    connection.mtuCallback = callback;
    // The answer arrives in onMtuChanged, and the MTU granted can be smaller than the one asked
    // for.
    if (!connection.gatt.requestMtu(mtu)) {
      fail(callback::onSetMTUFailure, "mtu request not started");
    }
  }

  public boolean requestConnectionPriority(BleDevice device, int connectionPriority) {
    Connection connection = connections.get(device.getMac());
    // False for an unknown device or one not yet connected, and no callback runs.
    return connection != null
            && connection.connected
            && connection.gatt.requestConnectionPriority(connectionPriority);
  }

  public void readRssi(BleDevice device, BleRssiCallback callback) {
    Connection connection = connected(device, callback::onRssiFailure);
    if (connection == null) {
      return;
    }
    connection.rssiCallback = callback;
    if (!connection.gatt.readRemoteRssi()) {
      fail(callback::onRssiFailure, "rssi read not started");
    }
  }

  public void readPhy(BleDevice device, BleReadPhyCallback callback) {
    Connection connection = connected(device, callback::onReadPhyFailure);
    if (connection == null) {
      return;
    }
    // readPhy and setPreferredPhy exist only from API 26, so older systems fail before gatt is
    // touched.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      fail(callback::onReadPhyFailure, "phy needs Android 8");
      return;
    }
    connection.readPhyCallback = callback;
    // readPhy returns nothing, so only onPhyRead answers it.
    connection.gatt.readPhy();
  }

  /** Asks for phy both ways; the callback gets the tx PHY reported. */
  public void setPreferredPhy(BleDevice device, int phy, BleSetPhyCallback callback) {
    Connection connection = connected(device, callback::onSetPhyFailure);
    if (connection == null) {
      return;
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      fail(callback::onSetPhyFailure, "phy needs Android 8");
      return;
    }
    connection.setPhyCallback = callback;
    // PHY_OPTION_NO_PREFERRED leaves the coded-PHY option unset, and it matters only for LE Coded.
    connection.gatt.setPreferredPhy(phy, phy, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
  }

  /** The device's connection once connected, else null after failure gets a BleException. */
  private Connection connected(BleDevice device, Sink<BleException> failure) {
    Connection connection = connections.get(device.getMac());
    // connected turns true only after service discovery, so a device that is still connecting is
    // refused here.
    if (connection != null && connection.connected) {
      return connection;
    }
    fail(failure, "device not connected: " + device.getMac());
    return null;
  }

  /** The connected device's characteristic, else null after failure gets a BleException. */
  private BluetoothGattCharacteristic characteristic(
          BleDevice device, String serviceUuid, String uuid, Sink<BleException> failure) {
    Connection connection = connected(device, failure);
    if (connection == null) {
      return null;
    }
    // UUID.fromString throws IllegalArgumentException for a malformed string, before any callback
    // runs.
    BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
    BluetoothGattCharacteristic characteristic =
            service == null ? null : service.getCharacteristic(UUID.fromString(uuid));
    if (characteristic == null) {
      fail(failure, "characteristic not found: " + serviceUuid + " " + uuid);
    }
    return characteristic;
  }

  private void fail(Sink<BleException> failure, String description) {
    // Posted rather than called, so even immediate failures reach the callback on the main thread,
    // after the public call has returned.
    handler.post(() -> failure.accept(new BleException(BleException.ERROR_CODE_OTHER, description)));
  }

  private static BleException gattError(int status) {
    // The raw stack status goes into the description, so status 8, for example, gives "gatt status
    // 8".
    return new BleException(BleException.ERROR_CODE_GATT, "gatt status " + status);
  }

  /** One device's gatt, its connect timeout, and the callback pending for each kind of request. */
  private class Connection extends BluetoothGattCallback {
    final BleDevice device;
    final BleGattCallback callback;
    /**
     * Closes as not active, and since connected is still false the caller gets onConnectFail.
     */
    final Runnable timeout = () -> close(false, BluetoothGatt.GATT_SUCCESS,
            new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
    /**
     * One listener per characteristic, and a second start on the same characteristic replaces it.
     */
    final Map<BluetoothGattCharacteristic, Sink<byte[]>> listeners = new HashMap<>();
    BluetoothGatt gatt;
    /**
     * Set only once service discovery succeeds, and close uses it to choose between onDisConnected
     * and onConnectFail.
     */
    boolean connected;
    BleReadCallback readCallback;
    BleWriteCallback writeCallback;
    byte[] writeData;
    /**
     * The index of the first byte not yet sent.
     */
    int writeOffset;
    int writePacketSize;
    Runnable descriptorSuccess;
    Sink<BleException> descriptorFailure;
    BleMtuChangedCallback mtuCallback;
    BleRssiCallback rssiCallback;
    BleReadPhyCallback readPhyCallback;
    BleSetPhyCallback setPhyCallback;

    Connection(BleDevice device, BleGattCallback callback) {
      this.device = device;
      this.callback = callback;
    }

    /** Runs r on the main thread unless this connection has been closed by then. */
    private void post(Runnable r) {
      handler.post(() -> {
        // Checked when the post runs, not when it was queued, so a close in between drops the
        // event.
        if (connections.get(device.getMac()) == this) {
          r.run();
        }
      });
    }

    /** onDisConnected once connected, else onConnectFail with failure. */
    void close(boolean active, int status, BleException failure) {
      // Cancels the connect timeout, so it cannot close this connection a second time.
      handler.removeCallbacks(timeout);
      // Removed first, so any event still queued for this Connection is dropped by post.
      connections.remove(device.getMac());
      if (gatt != null) {
        gatt.disconnect();
        gatt.close();
      }
      final boolean wasConnected = connected;
      // Posted on the handler directly, not through post, because this Connection is no longer in
      // connections and post would drop it.
      handler.post(() -> {
        if (wasConnected) {
          callback.onDisConnected(active, device, gatt, status);
        } else {
          callback.onConnectFail(device, failure);
        }
      });
    }

    void writeNext(BluetoothGattCharacteristic characteristic) {
      // The end is capped at the data length, so the last packet can be shorter. With 45 bytes and
      // packets of 20, the packets cover 0 to 20, 20 to 40 and 40 to 45.
      int end = Math.min(writeOffset + writePacketSize, writeData.length);
      characteristic.setValue(Arrays.copyOfRange(writeData, writeOffset, end));
      // Advanced before the write is queued, so onCharacteristicWrite can compare it with the data
      // length to tell whether packets remain.
      writeOffset = end;
      if (!gatt.writeCharacteristic(characteristic)) {
        fail(writeCallback::onWriteFailure, "write not started");
      }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      post(() -> {
        // Any failing status, any state other than connected, or a discovery that cannot start
        // will close the connection. A connected link that drops is reported as
        // onDisConnected(false, ...).
        if (status != BluetoothGatt.GATT_SUCCESS
                || newState != BluetoothProfile.STATE_CONNECTED
                || !gatt.discoverServices()) {
          close(false, status, gattError(status));
        }
      });
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      post(() -> {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          close(false, status, gattError(status));
          return;
        }
        // A connect counts as done only here, so the timeout covers both linking and discovery.
        handler.removeCallbacks(timeout);
        connected = true;
        callback.onConnectSuccess(device, gatt, status);
      });
    }

    @Override
    public void onCharacteristicRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // The value is taken before posting, since a later event can overwrite the characteristic's
      // value before the main thread runs.
      final byte[] value = characteristic.getValue();
      post(() -> {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          readCallback.onReadSuccess(value);
        } else {
          readCallback.onReadFailure(gattError(status));
        }
      });
    }

    @Override
    public void onCharacteristicWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      post(() -> {
        // A packet that fails ends the write, and the remaining packets are not sent.
        if (status != BluetoothGatt.GATT_SUCCESS) {
          writeCallback.onWriteFailure(gattError(status));
        } else if (writeOffset < writeData.length) {
          // More data remains, so the next packet goes out and its confirmation comes back here.
          writeNext(characteristic);
        } else {
          writeCallback.onWriteSuccess(characteristic.getWriteType(), writePacketSize, writeData);
        }
      });
    }

    @Override
    public void onDescriptorWrite(
            BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      post(() -> {
        // Cleared before running, so one descriptor answer fires one callback. Answers with no
        // pending start, such as the write from a stop, are ignored.
        Runnable success = descriptorSuccess;
        descriptorSuccess = null;
        if (success == null) {
          return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
          success.run();
        } else {
          descriptorFailure.accept(gattError(status));
        }
      });
    }

    @Override
    public void onCharacteristicChanged(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      final byte[] value = characteristic.getValue();
      post(() -> {
        // Changes for a characteristic that nobody listens to are dropped.
        Sink<byte[]> listener = listeners.get(characteristic);
        if (listener != null) {
          listener.accept(value);
        }
      });
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      post(() -> {
        // Null when setMtu was never called, for example on an MTU change that setMtu did not
        // request, and nothing is reported then.
        if (mtuCallback == null) {
          return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
          mtuCallback.onMtuChanged(mtu);
        } else {
          mtuCallback.onSetMTUFailure(gattError(status));
        }
      });
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
      post(() -> {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          rssiCallback.onRssiSuccess(rssi);
        } else {
          rssiCallback.onRssiFailure(gattError(status));
        }
      });
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
      post(() -> {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          readPhyCallback.onReadPhySuccess(txPhy);
        } else {
          readPhyCallback.onReadPhyFailure(gattError(status));
        }
      });
    }

    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
      post(() -> {
        // Null when setPreferredPhy was never called, for example on a PHY update the link started
        // itself, which is then ignored.
        if (setPhyCallback == null) {
          return;
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
          setPhyCallback.onSetPhySuccess(txPhy);
        } else {
          setPhyCallback.onSetPhyFailure(gattError(status));
        }
      });
    }
  }
}
