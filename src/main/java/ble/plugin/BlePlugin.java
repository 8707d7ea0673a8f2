/*
 * Bridges a Flutter method channel named "sy_bluetooth_plugin" to the BleManager singleton for BLE
 * scanning, connecting, reading, writing, notifications, indications, MTU, PHY, connection
 * priority and pairing. onMethodCall picks a branch by method name, checks the argument map, and
 * passes the call to a private helper. The helpers build a BleDevice from the address string with
 * deviceFromAddress and then either answer the pending Result inside a BleManager callback or
 * answer it at once. Scan hits, characteristic data, connection changes, adapter changes and log
 * lines go back to Dart through sendCallback and share the single payload map. onAttachedToEngine
 * must run before any call, because it creates the channel, registers the adapter-state receiver
 * and initializes BleManager; onConnectSuccess fills connectedDevice and discoveredServices, which
 * reportDiscoveredServices reads later.
 */
package ble.plugin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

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

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import manager.BleManager;
import scan.BleScanRuleConfig;
import scan.ScanConfig;
import scanner.ScanResultListener;
import utils.BleLog;
import utils.HexUtil;

/**
 * Serves as both the engine lifecycle hook and the handler for Dart calls. The fields below belong
 * to this plugin instance, while BleManager is a process-wide singleton that every method here
 * reaches through getInstance().
 */
public class BlePlugin implements FlutterPlugin, MethodCallHandler {

  /**
   * Set in onAttachedToEngine and cleared in onDetachedFromEngine. It is needed to register and
   * unregister adapterStateReceiver.
   */
  private Application application;
  /**
   * Null before attach and after detach. sendCallback checks it, so events raised after detach are
   * dropped instead of throwing.
   */
  private MethodChannel channel;

  /**
   * Holds the one-thread scheduler that polls the bond state for startPair. A new startPair shuts
   * down the previous scheduler before creating its own, so at most one poll is scheduled at a
   * time.
   */
  private ScheduledExecutorService scheduler;
  /**
   * One map is reused for every event sent to Dart: scan results, characteristic data, connection
   * and adapter state. Keys written by one event stay in the map and travel with later events
   * unless they are overwritten or removed.
   */
  private HashMap payload = new HashMap();
  /**
   * A flat list with one map per characteristic, each holding characteristicId, serviceId and id.
   * onConnectSuccess rebuilds it and reportDiscoveredServices sends it unchanged.
   */
  private List discoveredServices = new ArrayList();
  /**
   * Only onConnectSuccess assigns this field. reportDiscoveredServices compares its MAC with the
   * requested id.
   */
  private BleDevice connectedDevice = null;

  /**
   * Fires a Dart-side method with no reply handler. Any exception from invokeMethod is logged and
   * swallowed, so a failed event cannot break the BLE callback that raised it.
   */
  private void sendCallback(String method, Object args) {
    try {
      if (this.channel != null) {
        this.channel.invokeMethod(method, args);
      }
    } catch (Exception ignored) {
      BleLog.error("sendCallback: " + ignored.getMessage());
    }
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // This channel name must match the one the Dart side opens, or no calls or events cross
    // between them.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "sy_bluetooth_plugin");
    channel.setMethodCallHandler(this);
    // The cast assumes the binding's application context is an Application instance.
    application = (Application) flutterPluginBinding.getApplicationContext();
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    // The receiver stays registered until onDetachedFromEngine, so adapter changes are reported
    // even when no scan or connection is active.
    application.registerReceiver(this.adapterStateReceiver, filter);
    // BleManager receives the application and the channel here, before any other call is made on
    // it.
    BleManager.getInstance().init(this.application);
    BleManager.getInstance().setMethodChannel(channel);

    // The connect timeout and the starting split-write size are fixed at attach. requestMtu later
    // replaces the split size with the negotiated MTU minus 3.
    BleManager.getInstance().setConnectOverTime(15 * 1000);
    BleManager.getInstance().setSplitWriteNum(200);

    // BleManager pushes batches of platform ScanResult objects to this listener. This path is
    // separate from the BleScanCallback that startScan installs, and both send ScanDiscover events
    // with the same four keys.
    BleManager.getInstance().setScanResultListener(new ScanResultListener() {
      @Override
      public void onScanResults(ArrayList scanResults) {
        ArrayList<ScanResult> results = scanResults;
        for (ScanResult result : results) {
          try {
            String mac = result.getDevice().getAddress();
            // Each device is reported only once
            if (BleManager.getInstance().getScannedAddresses().contains(mac)){
              continue;
            }
            // The address is recorded before the record is parsed. A device whose record fails to
            // parse below is therefore still skipped in later batches and never reported.
            BleManager.getInstance().getScannedAddresses().add(mac);
            // Copies bytes at offsets 5 through 12, eight bytes in all. A record of 5 to 12 bytes
            // is padded with zeros. A record shorter than 5 bytes, or a null record, throws, and
            // that result is logged and skipped.
            byte[] manufacturerData = Arrays.copyOfRange(result.getScanRecord().getBytes(), 5, 13);

            // The shared payload is written here, so leftover keys ride along. For example, after
            // a disconnect event this ScanDiscover also carries type = "disconnected" and
            // isActiveDisconnected.
            payload.put("manufacturerData", manufacturerData);
            payload.put("id",mac);
            // getName() returns null for a device that advertises no name, and the null is sent as
            // is.
            payload.put("name",result.getDevice().getName());
            payload.put("rssi",result.getRssi());

            sendCallback("ScanDiscover", payload);
          } catch (Exception ignored) {
            BleLog.error("onLeScan: " + ignored.getMessage());
          }
        }

      }
    });
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    try {
      // A pairing poll still running stops with the engine.
      if (this.scheduler != null) {
        this.scheduler.shutdownNow();
      }
      // All teardown steps share one try block. If unregistering throws, clearing the handler and
      // the channel is skipped.
      this.application.unregisterReceiver(this.adapterStateReceiver);
      this.application = null;
      // The handler is cleared before the channel reference is dropped, so no further Dart calls
      // reach this instance.
      channel.setMethodCallHandler(null);
      channel = null;
    }catch (Exception ignored){
      BleLog.error("onDetachedFromEngine: " + ignored.getMessage());

    }
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // The branches startScan, stopScan, startConnect, discoveredService, disconnect, disconnectAll
    // and readRssi never answer result; their outcomes reach Dart later as channel events. Any
    // exception not caught inside a branch, such as a ClassCastException when the arguments are
    // not a map, reaches the outer catch, which answers null.
    try {
      Object args = call.arguments;
      BleLog.debug("onMethodCall:" + "method:" + call.method + "," + "arguments:" + args);

      if (call.method.equals("getPlatformVersion")) {
        try {
          result.success("Android " + Build.VERSION.RELEASE);
        } catch (Exception e) {
          sendCallback("NotifyBleExceptionLog", "nativeWrite：" + e);
        }

      } else if (call.method.equals("startScan")) {
        // The map must contain a services key, but its value may be null or an empty list. Either
        // one leaves serviceUUIDS null.
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("services")) {
          sendCallback("NotifyBleExceptionLog", "missing parameter services");
          return;
        }
        List<String> servicesList = (List<String>) map.get("services");
        UUID[] serviceUUIDS = null;
        if (servicesList != null && servicesList.size() > 0) {
          serviceUUIDS = new UUID[servicesList.size()];
          for (int i = 0; i < servicesList.size(); i++) {
            // UUID.fromString throws IllegalArgumentException on a malformed entry. The outer
            // catch then answers null, and no scan starts.
            serviceUUIDS[i] = UUID.fromString(servicesList.get(i));
          }
        }

        try {
          // If the value fails the Boolean cast, the fallback sets isForeground to true.
          ScanConfig.isForeground = (Boolean) map.get("isForeground");
        }catch (Exception ignored){
          ScanConfig.isForeground =true;
        }

        startScan(serviceUUIDS);

      } else if (call.method.equals("stopScan")) {
        stopScan();

      } else if (call.method.equals("checkBluetoothState")) {
        checkBluetoothState(result);

      } else if (call.method.equals("startConnect")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")) {
          sendCallback("NotifyBleExceptionLog", "missing parameter id");
          return;
        }
        // Every existing connection is torn down before connecting to the requested address.
        BleManager.getInstance().disconnectAllDevice();
        String id = (String) map.get("id");
        connect(id);

      } else if (call.method.equals("discoveredService")) {
        Map<String, Object> map = (Map<String, Object>) args;
        // Without an id key, nothing is sent back. With one, the reply comes as either an
        // OnDiscoveredService or an OnDiscoveredServiceError event.
        if (map.containsKey("id")) {
          String id = (String) map.get("id");
          reportDiscoveredServices(id);
          return;
        }

      } else if (call.method.equals("disconnect")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")) {
          sendCallback("NotifyBleExceptionLog", "missing parameter id");
          return;
        }
        String id = (String) map.get("id");
        sendCallback("NotifyBleLog", "disconnect：" + id);
        disconnect(id);

      } else if (call.method.equals("disconnectAll")) {
        sendCallback("NotifyBleLog", "disconnectAll：");
        disconnectAll();

      } else if (call.method.equals("readCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) args;
        // A missing key answers null, the same value a failed read produces. Dart can tell the two
        // cases apart only by the log event.
        if (!map.containsKey("id")
                || !map.containsKey("serviceId")
                || !map.containsKey("characteristicId")) {
          result.success(null);
          sendCallback("NotifyBleExceptionLog", "missing parameter id,serviceId,characteristicId");
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");

        try {

          readCharacteristic(id, serviceId, characteristicId, result);

        } catch (Exception e) {
          result.success(null);
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }
      } else if (call.method.equals("readRssi")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")) {
          sendCallback("NotifyBleExceptionLog", "missing parameter id");
          return;
        }
        String id = (String) map.get("id");
        // The RSSI comes back as a ReadRssiSuccess or ReadRssiError event, not through result.
        readRssi(id);

      } else if (call.method.equals("readPhyInfo")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")) {
          result.success(null);
          sendCallback("NotifyBleExceptionLog", "missing parameter id");
          return;
        }
        String id = (String) map.get("id");
        readPhyInfo(id, result);

      } else if (call.method.equals("writeCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")
                || !map.containsKey("serviceId")
                || !map.containsKey("characteristicId")) {
          // The write branches answer false for missing keys, a failed hex conversion or a failed
          // write. They answer true only from onWriteSuccess.
          result.success(false);
          sendCallback(
                  "NotifyBleExceptionLog", "missing parameter id,serviceId,characteristicId");
          return;
        }

        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");
        // A missing value key gives null, which is passed to toBytes without a check.
        String value = (String) map.get("value");

        // toBytes returns null when conversion throws, and that null selects the "Type conversion
        // exception" branch below.
        byte[] data = toBytes(value);

        if (data != null) {
          try {
            writeCharacteristic(id, serviceId, characteristicId, data, result);

          } catch (Exception e) {
            result.success(false);
            sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
          }

        } else {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "Type conversion exception");
        }

      } else if (call.method.equals("writeCharacteristicWithoutResponse")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")
                || !map.containsKey("serviceId")
                || !map.containsKey("characteristicId")) {
          result.success(false);
          sendCallback(
                  "NotifyBleExceptionLog", "missing parameter id,serviceId,characteristicId");
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");

        String value = (String) map.get("value");
        byte[] data = toBytes(value);
        if (data != null) {
          // No try wraps this call, unlike the write-with-response branch. A synchronous exception
          // therefore goes to the outer catch and is answered null rather than false.
          writeCharacteristicWithoutResponse(id, serviceId, characteristicId, data, result);
        } else {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "Type conversion exception");
        }

      } else if (call.method.equals("startListenCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")
                || !map.containsKey("serviceId")
                || !map.containsKey("characteristicId")) {
          result.success(false);
          sendCallback(
                  "NotifyBleExceptionLog", "missing parameter id,serviceId,characteristicId");
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");

        try {

          startListenCharacteristic(id, serviceId, characteristicId, result);

        } catch (Exception e) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else if (call.method.equals("stopListenCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")
                || !map.containsKey("serviceId")
                || !map.containsKey("characteristicId")) {
          result.success(false);
          sendCallback(
                  "NotifyBleExceptionLog", "missing parameter id,serviceId,characteristicId");
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");

        try {

          // stopListenCharacteristic catches its own exceptions and answers false. This outer
          // catch only logs.
          stopListenCharacteristic(id, serviceId, characteristicId, result);

        } catch (Exception e) {
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else if (call.method.equals("requestMtu")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id") || !map.containsKey("mtu")) {
          result.success(null);
          sendCallback("NotifyBleExceptionLog", "missing parameter id,mtu");
          return;
        }
        String id = (String) map.get("id");
        // The (int) cast needs an Integer from the Dart codec. A value too large for 32 bits
        // arrives as a Long, the cast throws, and the outer catch answers null.
        int mtu = (int) map.get("mtu");
        try {

          requestMtu(id, mtu, result);

        } catch (Exception e) {
          result.success(null);
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else if (call.method.equals("setPhyInfo")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id") || !map.containsKey("phy")) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "missing parameter id,phy");
          return;
        }
        String id = (String) map.get("id");
        // Same Integer requirement as mtu. A failed cast is answered null by the outer catch, not
        // false.
        int phy = (int) map.get("phy");
        try {

          setPhy(id, phy, result);

        } catch (Exception e) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else if (call.method.equals("setConnectionPriority")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id") || !map.containsKey("priority")) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "missing parameter id,priority");
          return;
        }
        String id = (String) map.get("id");
        // setConnectionPriority maps codes 0, 1 and 2. Any other code answers false without
        // sending a request.
        int priority = (int) map.get("priority");
        try {

          // setConnectionPriority returns right away, so the answer is the boolean the request
          // returned, not confirmation that the priority changed.
          result.success(setConnectionPriority(id, priority));

        } catch (Exception e) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else if (call.method.equals("startIndicateCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")
                || !map.containsKey("serviceId")
                || !map.containsKey("characteristicId")) {
          result.success(false);
          sendCallback(
                  "NotifyBleExceptionLog", "missing parameter id,serviceId,characteristicId");
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");

        try {

          startIndicateCharacteristic(id, serviceId, characteristicId, result);

        } catch (Exception e) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else if (call.method.equals("stopIndicateCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")
                || !map.containsKey("serviceId")
                || !map.containsKey("characteristicId")) {
          result.success(false);
          sendCallback(
                  "NotifyBleExceptionLog", "missing parameter id,serviceId,characteristicId");
          return;
        }

        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");

        try {

          // stopIndicateCharacteristic answers result itself, including false on its own
          // exceptions. This catch only logs.
          stopIndicateCharacteristic(id, serviceId, characteristicId, result);

        } catch (Exception e) {
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else if (call.method.equals("startPair")) {
        Map<String, Object> map = (Map<String, Object>) args;
        if (!map.containsKey("id")) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "missing parameter id,priority");
          return;
        }
        String id = (String) map.get("id");
        try {

          startPair(id, result);

        } catch (Exception e) {
          result.success(false);
          sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
        }

      } else {
        // Any method name not matched above is reported to Dart as not implemented.
        result.notImplemented();
      }
    } catch (Exception e) {

      // Catch-all for the whole dispatch: it answers null and sends the exception text as a log
      // event.
      result.success(null);
      sendCallback("NotifyBleExceptionLog", "Exception：" + e);
    }
  }

  /**
   * The phy code is passed to BleManager unchanged. The answer comes from whichever callback
   * fires.
   */
  private void setPhy(String id, int phy, final Result result) {
    BleManager.getInstance().setPreferredPhy(deviceFromAddress(id), phy, new BleSetPhyCallback() {
          @Override
          public void onSetPhyFailure(BleException exception) {
            try {
              result.success(false);
              sendCallback("NotifyBleExceptionLog", "nativeRequestPhy：" + exception);
            } catch (Exception e) {
              sendCallback("NotifyBleExceptionLog", "nativeRequestPhy：" + e);
            }
          }

          @Override
          public void onSetPhySuccess(int phy) {
            try {
              // The reported PHY becomes a boolean. For example, a reported 2 answers true and a
              // reported 0 answers false.
              result.success(phy != 0);
            } catch (Exception e) {
              sendCallback("NotifyBleExceptionLog", "nativeRequestPhy：" + e);
            }
          }
        });
  }

  /**
   * Answers the PHY integer on success and null on failure. The failure description is also sent
   * under the ReadRssiError event name.
   */
  private void readPhyInfo(String id, final Result result) {
    BleManager.getInstance().readPhy(deviceFromAddress(id), new BleReadPhyCallback() {
          @Override
          public void onReadPhyFailure(BleException exception) {
            sendCallback("ReadRssiError", exception.getDescription());
            result.success(null);
          }

          @Override
          public void onReadPhySuccess(int phy) {
            result.success(phy);
          }
        });
  }

  private void readRssi(String id) {
    // Both outcomes go out only as events, because this helper holds no Result.
    BleManager.getInstance().readRssi(deviceFromAddress(id), new BleRssiCallback() {
          @Override
          public void onRssiFailure(BleException exception) {
            sendCallback("ReadRssiError", exception.getDescription());
          }

          @Override
          public void onRssiSuccess(int rssi) {
            sendCallback("ReadRssiSuccess", rssi);
          }
        });
  }

  private void disconnectAll() {
    BleManager.getInstance().disconnectAllDevice();
  }

  private void checkBluetoothState(final Result result) {
    try {
      // BluetoothManager.getAdapter() returns null on hardware without Bluetooth. The
      // NullPointerException is caught, answered 0 as an unknown state and reported as a log event.
      BluetoothAdapter bluetoothAdapter = BleManager.getInstance().getBluetoothManager().getAdapter();
      // mapAdapterState also disconnects all devices when the state is STATE_OFF, so this query
      // has that side effect.
      result.success(mapAdapterState(bluetoothAdapter.getState()));

    } catch (Exception ignored) {
      result.success(0);
      sendCallback("NotifyBleExceptionLog", "nativeCheckBluetoothState：" + ignored);
    }
  }

  /**
   * Starts bonding and answers result exactly once: false at once if createBond refuses, otherwise
   * from the poll when the bond state leaves BOND_BONDING.
   */
  private void startPair(final String id, final Result result) {
    try {

      // createBond() returns false on an immediate error. In that case the answer is false and no
      // poll starts.
      if (!deviceFromAddress(id).createBond()) {
        result.success(false);
        return;
      }

      // Shutting down the earlier scheduler cancels its poll before the new one is scheduled.
      if (this.scheduler != null) {
        this.scheduler.shutdownNow();
      }
      this.scheduler = Executors.newScheduledThreadPool(1);
      // The poll runs on the scheduler's thread; its answer is posted to the main thread.
      final Handler mainHandler = new Handler(Looper.getMainLooper());
      // Poll the bond state once a second until pairing finishes
      this.scheduler.scheduleWithFixedDelay(
          new Runnable() {
            @Override
            public void run() {

              // Each tick builds a BleDevice from the same address and reads its bond state.
              BleDevice bondedDevice = deviceFromAddress(id);
              switch (bondedDevice.getBondState()) {
                case BluetoothDevice.BOND_NONE:
                  Log.d("Bluetooth", "配对失败或取消: ");
                  // shutdownNow runs here on the scheduler's own thread. It stops further ticks,
                  // and the answer is then posted to the main thread.
                  scheduler.shutdownNow();
                  mainHandler.post(() -> result.success(false));
                  break;
                case BluetoothDevice.BOND_BONDING:
                  Log.d("Bluetooth", "正在配对: ");
                  // Bonding is still in progress, so nothing is answered and the next tick checks
                  // again one second later.
                  break;
                case BluetoothDevice.BOND_BONDED:
                  Log.d("Bluetooth", "配对成功: ");
                  scheduler.shutdownNow();
                  mainHandler.post(() -> result.success(true));
                  break;
                // Any bond state other than the three above ends the poll with false.
                default:
                  Log.d("Bluetooth", "未知状态: ");
                  scheduler.shutdownNow();
                  mainHandler.post(() -> result.success(false));
                  break;
              }
            }
          },
          1,
          1,
          TimeUnit.SECONDS);

    } catch (Exception e) {
      result.success(false);
      sendCallback("NotifyBleExceptionLog", "nativeStartPair：" + e);
    }
  }

  /**
   * Answers true from onWriteSuccess and false from onWriteFailure. Each reply is wrapped in try
   * so that an exception from result.success only produces a log event.
   */
  private void writeCharacteristic(
          String id, String serviceId, String characteristicId, byte[] data, final Result result) {
    BleManager.getInstance().write(
            deviceFromAddress(id),
            serviceId,
            characteristicId,
            data,
            new BleWriteCallback() {
              @Override
              public void onWriteFailure(BleException exception) {
                sendCallback("NotifyBleExceptionLog", "nativeWrite：" + exception);
                BleLog.error("exception===" + exception.getDescription() + "--uuid_write=" +
                        characteristicId);
                BleLog.info("sucecess" + "--uuid_write" + characteristicId);

                try {
                  result.success(false);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeWrite：" + e);
                }
              }

              @Override
              public void onWriteSuccess(int type, int bleDeviceMTU, byte[] justWrite) {
                BleLog.info("sucecess" + "--uuid_write" + characteristicId);
                try {
                  result.success(true);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeWrite：" + e);
                }
              }
            });
  }

  /**
   * Same answer contract as writeCharacteristic, but sent through writeWithoutResponse. Failures
   * are logged with the nativeWriteNoResponse tag.
   */
  private void writeCharacteristicWithoutResponse(
      String id, String serviceId, String characteristicId, byte[] data, final Result result) {
    BleManager.getInstance().writeWithoutResponse(
            deviceFromAddress(id),
            serviceId,
            characteristicId,
            data,
            new BleWriteCallback() {
              @Override
              public void onWriteFailure(BleException exception) {

                sendCallback("NotifyBleExceptionLog", "nativeWriteNoResponse：" + exception);

                try {
                  result.success(false);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeWrite：" + e);
                }
              }

              @Override
              public void onWriteSuccess(int type, int bleDeviceMTU, byte[] justWrite) {
                try {
                  result.success(true);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeWriteNoResponse：" + e);
                }
              }
            });
  }

  /**
   * result is answered once, from onIndicateSuccess or onIndicateFailure. After that,
   * onCharacteristicChanged keeps firing NotifyCharacteristicInfo for each indication until it is
   * stopped.
   */
  private void startIndicateCharacteristic(
      String id, String serviceId, String characteristicId, final Result result) {
    BleManager.getInstance().startIndicate(
            deviceFromAddress(id),
            serviceId,
            characteristicId,
            new BleIndicateCallback() {
              @Override
              public void onIndicateFailure(BleException exception) {
                try {
                  result.success(false);
                  sendCallback("NotifyBleExceptionLog", "nativeStartIndicate：" + exception);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeStartIndicate：" + e);
                }
              }

              @Override
              public void onCharacteristicChanged(byte[] data) {
                try {
                  // These puts overwrite the id and info keys that connection events also use. For
                  // example, after an indication, info holds a byte array until onDisConnected
                  // replaces it with a status string or onConnectSuccess removes it.
                  payload.put("characteristicId", characteristicId);
                  payload.put("info", data);
                  payload.put("id", id);
                  sendCallback("NotifyCharacteristicInfo", payload);
                  sendCallback("NotifyBleLog", "onCharacteristicChanged：" + HexUtil.formatHexString(data));
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeStartIndicate：" + e);
                }
              }

              @Override
              public void onIndicateSuccess() {
                sendCallback("NotifyBleLog", "onIndicateSuccess：");
                try {
                  result.success(true);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeStartIndicate：" +  e);
                }
              }
            });
  }

  /**
   * Answers at once with the boolean that stopIndicate returns. Any exception answers false.
   */
  private void stopIndicateCharacteristic(
          String id, String serviceId, String characteristicId, Result result) {
    try {
      result.success(
              BleManager.getInstance().stopIndicate(deviceFromAddress(id), serviceId, characteristicId));
    } catch (Exception e) {
      result.success(false);
      sendCallback("NotifyBleExceptionLog", "nativeStopIndicate：" + e);
    }
  }

  /**
   * On STATE_TURNING_OFF or STATE_OFF, all devices are disconnected before the new state is sent
   * to Dart.
   */
  private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) return;

      if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // A missing extra defaults to BluetoothAdapter.ERROR, which mapAdapterState turns into 0.
        final int bmBluetoothAdapterStateEnum =
            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (bmBluetoothAdapterStateEnum == BluetoothAdapter.STATE_TURNING_OFF ||
                bmBluetoothAdapterStateEnum == BluetoothAdapter.STATE_OFF) {
          BleManager.getInstance().disconnectAllDevice();
        }
        // For STATE_OFF, mapAdapterState calls disconnectAllDevice again after the call above.
        payload.put("adapter_state", mapAdapterState(bmBluetoothAdapterStateEnum));
        // Once adapter_state is set, it stays in the shared map. For example, every later
        // ScanDiscover or ConnectStatesUpdate also carries the last adapter state.
        sendCallback("OnBluetoothStateChanged", payload);
      }
    }
  };

  /**
   * Maps the Dart codes to Android priorities: 0 to balanced, 1 to high and 2 to low power. Any
   * other code returns false, and exceptions are logged and also return false.
   */
  private boolean setConnectionPriority(String id, int priority) {
    try {
      if (priority == 0) {
        return BleManager.getInstance().requestConnectionPriority(
            deviceFromAddress(id), BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
      } else if (priority == 1) {
        return BleManager.getInstance().requestConnectionPriority(
            deviceFromAddress(id), BluetoothGatt.CONNECTION_PRIORITY_HIGH);
      } else if (priority == 2) {
        return BleManager.getInstance().requestConnectionPriority(
            deviceFromAddress(id), BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
      } else {
        return false;
      }
    } catch (Exception e) {
      sendCallback("NotifyBleExceptionLog", "nativesetConnectionPriority：" + e);
      return false;
    }
  }

  /**
   * Same flow as startIndicateCharacteristic but through startNotify. result is answered once,
   * then each notification is sent as NotifyCharacteristicInfo with characteristicId, id and the
   * raw bytes under info.
   */
  private void startListenCharacteristic(
          String id, String serviceId, String characteristicId, final Result result) {
    BleManager.getInstance().startNotify(
            deviceFromAddress(id),
            serviceId,
            characteristicId,
            new BleNotifyCallback() {
              @Override
              public void onNotifySuccess() {
                sendCallback("NotifyBleLog", "onNotifySuccess：");
                try {
                  result.success(true);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeStartNotify：" + e);
                }
              }

              @Override
              public void onNotifyFailure(BleException exception) {
                try {
                  result.success(false);
                  sendCallback("NotifyBleExceptionLog", "nativeStartNotify：" + exception);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeStartNotify：" + e);
                }
              }

              @Override
              public void onCharacteristicChanged(byte[] data) {
                try {
                  // Shares the payload keys with indication and connection events. The last writer
                  // of id and info wins until another event overwrites them.
                  payload.put("characteristicId", characteristicId);
                  payload.put("info", data);
                  payload.put("id", id);
                  sendCallback("NotifyCharacteristicInfo", payload);
                  sendCallback("NotifyBleLog", "onCharacteristicChanged：" + HexUtil.formatHexString(data));
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeStartNotify：" + e);
                }
              }
            });
  }

  /**
   * Answers at once with the boolean that stopNotify returns. Any exception answers false.
   */
  private void stopListenCharacteristic(
      String id, String serviceId, String characteristicId, Result result) {

    try {
      result.success(
              BleManager.getInstance().stopNotify(deviceFromAddress(id), serviceId, characteristicId));
    } catch (Exception e) {
      result.success(false);
      sendCallback("NotifyBleExceptionLog", "nativeStopNotify：" + e);
    }
  }

  /**
   * Answers the negotiated MTU on success and null on failure.
   */
  private void requestMtu(String id, int mtu, final Result result) {
    BleManager.getInstance().setMtu(deviceFromAddress(id), mtu, new BleMtuChangedCallback() {
          @Override
          public void onSetMTUFailure(BleException exception) {
            try {
              result.success(null);
              sendCallback("NotifyBleExceptionLog", "nativeRequestMtu：" + exception);
            } catch (Exception e) {
              sendCallback("NotifyBleExceptionLog", "nativeRequestMtu：" + e);
            }
          }

          @Override
          public void onMtuChanged(int mtu) {
            try {
              // High connection priority is requested again before the split size changes. The
              // Dart side receives the negotiated MTU, which may differ from the one requested.
              BleManager.getInstance().requestConnectionPriority(
                  deviceFromAddress(id), BluetoothGatt.CONNECTION_PRIORITY_HIGH);
              // 3 bytes of every packet are taken by the ATT header
              int dataSize = mtu - 3;
              // For example, a negotiated MTU of 247 sets the split size to 244, which replaces
              // the 200 set at attach for later writes.
              BleManager.getInstance().setSplitWriteNum(dataSize);
              result.success(mtu);

            } catch (Exception e) {
              sendCallback("NotifyBleExceptionLog", "nativeRequestMtu：" + e);
            }
          }
        });
  }

  /**
   * initScanRule installs the service filter and the timeout value -1 before scan() is called, so
   * this scan uses them.
   */
  private void startScan(UUID[] serviceUuids) {
    BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
            .setServiceUuids(serviceUuids)
            .setScanTimeOut(-1L)
            .build();
    BleManager.getInstance().initScanRule(scanRuleConfig);
    BleManager.getInstance().scan(new BleScanCallback() {
          @Override
          public void onLeScan(BleDevice bleDevice) {
          }

          @Override
          public void onScanStarted(boolean success) {
            sendCallback("NotifyBleLog", "onScanStarted：" + success);
            if (!success) {
              // ScanError carries no arguments, so Dart learns only that the scan did not start.
              sendCallback("ScanError", null);
            }
          }

          @Override
          public void onScanning(BleDevice bleDevice) {
            super.onScanning(bleDevice);
            try {
              // Takes the same eight-byte window as the ScanResult listener, but from
              // BleDevice.getScanRecord(). This path does no address de-duplication of its own.
              byte[] manufacturerData = Arrays.copyOfRange(bleDevice.getScanRecord(), 5, 13);

              payload.put("manufacturerData", manufacturerData);
              payload.put("id", bleDevice.getMac());
              payload.put("name", bleDevice.getName());
              payload.put("rssi", bleDevice.getRssi());

              sendCallback("ScanDiscover", payload);
            } catch (Exception e) {
              BleLog.error("onLeScan: " + e.getMessage());
            }
          }

          @Override
          public void onScanFinished(List scanResultList) {
            sendCallback("NotifyBleLog", "onScanFinished：");
          }
        });
  }

  private void stopScan() {
    BleManager.getInstance().cancelScan();
  }

  /**
   * Sends the list built at the last successful connection, but only when id exactly equals that
   * device's MAC string. Otherwise it sends an error event.
   */
  private void reportDiscoveredServices(String id) {
    if (connectedDevice != null && connectedDevice.getMac().equals(id)) {
      sendCallback("OnDiscoveredService", discoveredServices);
    } else {
      sendCallback("OnDiscoveredServiceError", "Information mismatch");
    }
  }

  /**
   * Answers the raw bytes on success, which the standard codec delivers as a Uint8List, or null on
   * failure.
   */
  private void readCharacteristic(
          String id, String serviceId, String characteristicId, final Result result) {
    BleManager.getInstance().read(
            deviceFromAddress(id),
            serviceId,
            characteristicId,
            new BleReadCallback() {
              @Override
              public void onReadSuccess(byte[] justRead) {
                try {
                  // The answer goes out before the log event, so a failure while formatting the
                  // hex string cannot hold back the reply.
                  result.success(justRead);
                  sendCallback("NotifyBleLog", "onReadSuccess：" + HexUtil.formatHexString(justRead));
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "nativeRead：" + e);
                }
              }

              @Override
              public void onReadFailure(BleException exception) {
                sendCallback("NotifyBleExceptionLog", "onReadFailure：" + exception);
                try {
                  result.success(null);
                } catch (Exception e) {
                  sendCallback("NotifyBleExceptionLog", "onReadFailure：" + e);
                }
              }
            });
  }

  private void disconnect(String id) {
    // Builds a fresh BleDevice from the address rather than using connectedDevice, so any address
    // can be passed.
    BleManager.getInstance().disconnect(deviceFromAddress(id));
  }

  /**
   * Connection progress reaches Dart only through events: ConnectSuccess and ConnectStatesUpdate
   * on success, ConnectError on failure, and ConnectStatesUpdate with type "disconnected" when the
   * link drops.
   */
  private void connect(String id) {
    BleManager.getInstance().connect(id, new BleGattCallback() {
          @Override
          public void onConnectFail(BleDevice bleDevice, BleException exception) {
            try {
              sendCallback("NotifyBleExceptionLog", "onConnectFail：" + exception);
              sendCallback("ConnectError", exception.getDescription());
            } catch (Exception e) {
              sendCallback("NotifyBleExceptionLog", "onConnectFail：" + e);
            }
          }

          @Override
          public void onStartConnect() {
            sendCallback("NotifyBleLog", "onStartConnect：");
          }

          @Override
          public void onDisConnected(
              boolean isActiveDisconnected, BleDevice device, BluetoothGatt gatt, int status) {
            try {
              sendCallback(
                  "NotifyBleLog",
                  "onDisConnected："
                      + "isActiveDisconnected="
                      + isActiveDisconnected
                      + ","
                      + "mac="
                      + device.getMac());
              // The GATT status is sent as a string. For example, status 8 becomes "8".
              payload.put("info", status + "");
              payload.put("isActiveDisconnected", isActiveDisconnected);
              payload.put("id", device.getMac());
              payload.put("type", "disconnected");
              sendCallback("ConnectStatesUpdate", payload);
            } catch (Exception e) {
              sendCallback("NotifyBleExceptionLog", "onDisConnected：" + e);
            }
          }

          @Override
          public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            try {
              sendCallback("NotifyBleLog", "onConnectSuccess：" + bleDevice.getMac());

              // Recording the device here lets reportDiscoveredServices answer for this MAC.
              connectedDevice = bleDevice;
              sendCallback("ConnectSuccess", "SUCCESS");

              // High connection priority is requested on every successful connection.
              BleManager.getInstance().requestConnectionPriority(
                  bleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);

              payload.put("id", bleDevice.getMac());
              payload.put("type", "connected");
              // The flag and status of an earlier disconnect do not belong to this update.
              payload.remove("isActiveDisconnected");
              payload.remove("info");

              // This event is sent before the service list below is rebuilt.
              sendCallback("ConnectStatesUpdate", payload);

              // The list is cleared, then refilled from the services cached on this gatt. An empty
              // getServices() leaves it empty.
              discoveredServices.clear();
              for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic :
                    service.getCharacteristics()) {
                  // Adds one entry per characteristic, so a service with no characteristics adds
                  // nothing. For example, two services with 3 and 1 characteristics give 4
                  // entries.
                  Map item = new HashMap();

                  item.put("characteristicId", characteristic.getUuid().toString());
                  item.put("serviceId", service.getUuid().toString());
                  item.put("id", bleDevice.getMac());

                  discoveredServices.add(item);
                }
              }

            } catch (Exception e) {
              sendCallback("NotifyBleExceptionLog", "onConnectSuccess：" + e);
            }
          }
        });
  }

  /**
   * Wraps the adapter's remote device in a new BleDevice with 0, null and 0 for the other fields,
   * so it carries no scan data. getRemoteDevice throws IllegalArgumentException for a string that
   * is not a valid MAC address, and callers' catch blocks handle that.
   */
  private BleDevice deviceFromAddress(String id) {
    return new BleDevice(
        BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(id), 0, null, 0);
  }

  /**
   * Returns null instead of throwing, after sending the failure as a log event, so callers can
   * answer false.
   */
  private byte[] toBytes(String data) {
    try {
      return HexUtil.hexStringToBytes(data);

    } catch (Exception e) {
      sendCallback("NotifyBleExceptionLog", "Exception：" + e.getMessage());
      return null;
    }
  }

  // Maps a BluetoothAdapter state to the state code reported to Dart
  private int mapAdapterState(int bmBluetoothAdapterStateEnum) {
    final int bmAdapterStateEnum;
    // Dart codes: 6 for off, 4 for on, 5 for turning off, 3 for turning on, and 0 for anything
    // else, including BluetoothAdapter.ERROR.
    switch (bmBluetoothAdapterStateEnum) {
      case BluetoothAdapter.STATE_OFF:
        {
          // Mapping the off state also drops every connection, so every caller that maps STATE_OFF
          // triggers a disconnect.
          BleManager.getInstance().disconnectAllDevice();
          bmAdapterStateEnum = 6;
          BleLog.info("bmAdapterStateEnum: " + "蓝牙已关闭");
          break;
        }
      case BluetoothAdapter.STATE_ON:
        {
          bmAdapterStateEnum = 4;
          BleLog.info("bmAdapterStateEnum: " + "蓝牙已开启");
          break;
        }
      case BluetoothAdapter.STATE_TURNING_OFF:
        bmAdapterStateEnum = 5;
        break;
      case BluetoothAdapter.STATE_TURNING_ON:
        bmAdapterStateEnum = 3;
        break;
      default:
        bmAdapterStateEnum = 0; // error
        break;
    }
    return bmAdapterStateEnum;
  }
}
