/*
 * Runs the BLE plugin under Robolectric against shadowed Bluetooth, driving it through method
 * calls and checking both each call's answer and the events the plugin sends back. Every test
 * attaches a fresh plugin with scan and connect permissions granted. Teardown ends connections and
 * scanning in the shared BleManager before detaching. The helpers build on one another: send
 * answers a call after running the main looper, connect brings up MAC with one service holding ch,
 * and change pushes a value as if the peripheral had notified it.
 */
package ble.plugin

import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.*
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Build
import android.os.Looper.getMainLooper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import manager.BleManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import java.util.UUID
import java.util.concurrent.TimeUnit.MILLISECONDS

private const val MAC = "AA:BB:CC:DD:EE:01"
private val SVC = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
private val CHR = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")

@RunWith(RobolectricTestRunner::class)
class BlePluginTest {
  private val app = RuntimeEnvironment.getApplication()
  // Each sent event as its method name and arguments, in the order sent; tests filter this list by
  // name through events and event.
  private val events = mutableListOf<Pair<String, Any?>>()
  // The plugin reuses one map for its events: keep a copy of each as sent.
  private val messenger = BinaryMessenger { _, c ->
    events += c.method to ((c.arguments as? Map<*, *>)?.toMap() ?: c.arguments)
  }
  private val binding = FlutterPluginBinding(app, messenger)
  private val plugin = BlePlugin()
  // One characteristic with every property, so the same ch serves the read, both write kinds,
  // notify and indicate tests.
  private val ch = BluetoothGattCharacteristic(
    CHR, PROPERTY_READ or PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY or PROPERTY_INDICATE,
    PERMISSION_READ or PERMISSION_WRITE,
  ).apply {
    // Gives ch a descriptor, which the listen tests expect the plugin to write its enable and
    // disable values to.
    addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
  }
  // The id, service and characteristic arguments that most characteristic calls take; this is also
  // the shape in which one discovered characteristic is reported.
  private val ids = mapOf("id" to MAC, "serviceId" to SVC.toString(), "characteristicId" to CHR.toString())
  private val adapter get() = BleManager.getInstance().bluetoothAdapter
  private val device get() = adapter.getRemoteDevice(MAC)

  @Before
  fun attach() {
    shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
    plugin.onAttachedToEngine(binding)
  }

  @After
  fun detach() {
    // BleManager comes from getInstance and so outlives a single test, so its connections and scan
    // are ended here before the plugin detaches.
    BleManager.getInstance().disconnectAllDevice()
    BleManager.getInstance().cancelScan()
    plugin.onDetachedFromEngine(binding)
  }

  // Runs the tasks posted to the main looper, so the callbacks and events the plugin queued land
  // before the next assertion.
  private fun idle() = shadowOf(getMainLooper()).idle()

  /** Hands the call to the plugin as the engine does; the answers given to its Result so far. */
  private fun send(method: String, args: Any? = null): List<Any?> {
    // Synchronized because an answer may come from another thread, as startPair's may after send
    // returns; the returned list can still grow after that.
    val answers = Collections.synchronizedList(mutableListOf<Any?>())
    messenger.call("sy_bluetooth_plugin", MethodCall(method, args), object : MethodChannel.Result {
      // An answer given off the main thread is stored as this text instead of the result, so
      // assertions that compare it with true fail.
      override fun success(result: Any?) { answers += if (getMainLooper().isCurrentThread) result else "off the main thread" }
      override fun error(code: String, message: String?, details: Any?) { answers += code }
      override fun notImplemented() { answers += "notImplemented" }
    })
    idle()
    return answers
  }

  // single fails when the call answered zero times, or more than once, by the end of send.
  private fun call(method: String, args: Any? = null) = send(method, args).single()

  private fun events(name: String) = events.filter { it.first == name }.map { it.second }

  private fun event(name: String) = events(name).single() as Map<*, *>

  /** Connects MAC, a peripheral with one service holding ch. */
  private fun connect(): BluetoothGatt {
    send("startConnect", mapOf("id" to MAC))
    // The plugin's connect attempt is the newest gatt the shadow device holds, which matters when
    // a test connects again.
    val gatt = shadowOf(device).bluetoothGatts.last()
    // Discovery and notification are set up before the connection change, so both are in place
    // when the plugin reacts to it.
    shadowOf(gatt).addDiscoverableService(
      BluetoothGattService(SVC, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(ch) })
    shadowOf(gatt).allowCharacteristicNotification(ch)
    shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
    idle()
    return gatt
  }

  private fun change(gatt: BluetoothGatt, value: ByteArray) {
    // ch's value is set too, so code that reads the value from ch rather than from the argument
    // sees the same bytes.
    ch.setValue(value)
    shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, ch, value)
    idle()
  }

  @Test
  fun getPlatformVersion() = assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion"))

  @Test
  fun unknownMethodIsNotImplemented() = assertEquals("notImplemented", call("nope"))

  @Test
  fun startScanReportsEachDevice() {
    // The records differ only in their last byte, i; the test reads the manufacturer data back as
    // bytes 5 to 12 of record 2.
    val record = { i: Int -> byteArrayOf(2, 1, 6, 10, -1, 0x59, 0, 1, 2, 3, 4, 5, 6, i.toByte()) }
    for (i in 1..2) {
      val d = adapter.getRemoteDevice("AA:BB:CC:DD:EE:0$i").also { shadowOf(it).setName("dev$i") }
      shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(d, ScanRecord.parseFromBytes(record(i)), -40 - i, 0))
    }
    // A services key holding null starts a scan that reports both results; leaving the key out
    // only logs the exception text checked below.
    send("startScan", mapOf("services" to null))
    val found = events("ScanDiscover").map { it as Map<*, *> }.associateBy { it["id"] }
    assertEquals(setOf(MAC, "AA:BB:CC:DD:EE:02"), found.keys)
    val second = found.getValue("AA:BB:CC:DD:EE:02")
    assertEquals(listOf("dev2", -42), listOf(second["name"], second["rssi"]))
    assertArrayEquals(record(2).copyOfRange(5, 13), second["manufacturerData"] as ByteArray)

    send("startScan", emptyMap<String, Any>())
    assertEquals(listOf("missing parameter services"), events("NotifyBleExceptionLog"))
  }

  @Test
  fun stopScanEndsTheScan() {
    // isForeground false selects SCAN_MODE_LOW_POWER for the scan the shadow scanner holds, and
    // stopScan must leave no active scan behind.
    send("startScan", mapOf("services" to listOf(SVC.toString()), "isForeground" to false))
    val scanner = shadowOf(adapter.bluetoothLeScanner)
    assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner.activeScans.single().scanSettings()!!.scanMode)
    send("stopScan")
    assertTrue(scanner.activeScans.isEmpty())
    assertTrue("onScanFinished：" in events("NotifyBleLog"))
  }

  @Test
  fun checkBluetoothState() {
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
    assertEquals(4, call("checkBluetoothState"))
    shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
    assertEquals(6, call("checkBluetoothState"))
  }

  @Test
  fun adapterStateBroadcastIsReported() {
    // An adapter broadcast alone, with no call made, yields the event; STATE_TURNING_ON is
    // expected as 3.
    app.sendBroadcast(
      Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON))
    idle()
    assertEquals(3, event("OnBluetoothStateChanged")["adapter_state"])
  }

  @Test
  fun startConnect() {
    connect()
    assertEquals(listOf("SUCCESS"), events("ConnectSuccess"))
    assertEquals("connected", event("ConnectStatesUpdate")["type"])
  }

  @Test
  fun connectFailsOnBadStatusOrTimeout() {
    send("startConnect", mapOf("id" to MAC))
    // A status of 133 with a disconnect ends the first attempt with one ConnectError.
    shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
    idle()
    assertEquals(1, events("ConnectError").size)

    send("startConnect", mapOf("id" to MAC))
    // The second attempt gets no connection change, so only the connect timeout ends it: nothing
    // at 14999 ms, then a second ConnectError at 15000 ms.
    shadowOf(getMainLooper()).idleFor(14_999, MILLISECONDS)
    assertEquals(1, events("ConnectError").size)
    shadowOf(getMainLooper()).idleFor(1, MILLISECONDS)
    assertEquals(2, events("ConnectError").size)
    assertTrue(events("ConnectSuccess").isEmpty())
  }

  @Test
  fun discoveredService() {
    connect()
    send("discoveredService", mapOf("id" to MAC))
    // One entry per characteristic, each shaped like ids; a device that is not connected yields
    // OnDiscoveredServiceError instead.
    assertEquals(listOf(ids), events("OnDiscoveredService").single())
    send("discoveredService", mapOf("id" to "AA:BB:CC:DD:EE:02"))
    assertEquals(1, events("OnDiscoveredServiceError").size)
  }

  @Test
  fun disconnectsTellWhetherTheyWereAsked() {
    // Each way of losing the link is paired with the isActiveDisconnected value expected: true for
    // the two plugin calls, false for a drop the peripheral causes.
    val drops = listOf<Pair<() -> Unit, Boolean>>(
      { send("disconnect", mapOf("id" to MAC)); Unit } to true,
      { send("disconnectAll"); Unit } to true,
      { shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED); idle() } to false,
    )
    for ((drop, asked) in drops) {
      connect()
      // Clearing after connect leaves only the drop's ConnectStatesUpdate, which event requires to
      // be the single one.
      events.clear()
      drop()
      val update = event("ConnectStatesUpdate")
      assertEquals(listOf("disconnected", asked), listOf(update["type"], update["isActiveDisconnected"]))
    }
  }

  @Test
  fun readCharacteristic() {
    connect()
    ch.setValue(byteArrayOf(1, 2, 3))
    assertArrayEquals(byteArrayOf(1, 2, 3), call("readCharacteristic", ids) as ByteArray)
  }

  @Test
  fun readRssi() {
    shadowOf(connect()).setRssi(-61)
    // The RSSI arrives as a ReadRssiSuccess event, not as the call's answer.
    send("readRssi", mapOf("id" to MAC))
    assertEquals(listOf(-61), events("ReadRssiSuccess"))
  }

  @Test
  fun readAndSetPhy() {
    shadowOf(connect()).setPhy(BluetoothDevice.PHY_LE_2M, BluetoothDevice.PHY_LE_1M)
    // setPhy is given PHY_LE_2M first, and readPhyInfo is expected to answer with that value.
    assertEquals(BluetoothDevice.PHY_LE_2M, call("readPhyInfo", mapOf("id" to MAC)))
    assertEquals(true, call("setPhyInfo", mapOf("id" to MAC, "phy" to BluetoothDevice.PHY_LE_2M)))
  }

  @Test
  fun writeCharacteristic() {
    val gatt = connect()
    // Mixed-case hex is accepted and written with the default write type; a value that is not hex
    // makes the call answer false.
    assertEquals(true, call("writeCharacteristic", ids + ("value" to "0a0B")))
    assertArrayEquals(byteArrayOf(10, 11), shadowOf(gatt).latestWrittenBytes)
    assertEquals(WRITE_TYPE_DEFAULT, ch.writeType)
    assertEquals(false, call("writeCharacteristic", ids + ("value" to "zz")))
  }

  @Test
  fun writeCharacteristicWithoutResponse() {
    val gatt = connect()
    assertEquals(true, call("writeCharacteristicWithoutResponse", ids + ("value" to "01")))
    assertArrayEquals(byteArrayOf(1), shadowOf(gatt).latestWrittenBytes)
    assertEquals(WRITE_TYPE_NO_RESPONSE, ch.writeType)
  }

  // Shared by the notify and indicate tests. start writes the enable value to the descriptor, and
  // a change is forwarded as NotifyCharacteristicInfo. stop writes DISABLE_NOTIFICATION_VALUE,
  // after which a further change adds no event, so the count stays 1.
  private fun listen(start: String, stop: String, enable: ByteArray) {
    val gatt = connect()
    assertEquals(true, call(start, ids))
    assertArrayEquals(enable, shadowOf(gatt).latestWrittenBytes)
    change(gatt, byteArrayOf(7))
    assertArrayEquals(byteArrayOf(7), event("NotifyCharacteristicInfo")["info"] as ByteArray)
    assertEquals(true, call(stop, ids))
    assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    change(gatt, byteArrayOf(8))
    assertEquals(1, events("NotifyCharacteristicInfo").size)
  }

  @Test
  fun listenCharacteristic() = listen(
    "startListenCharacteristic", "stopListenCharacteristic", BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)

  @Test
  fun indicateCharacteristic() = listen(
    "startIndicateCharacteristic", "stopIndicateCharacteristic", BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)

  @Test
  fun requestMtuSplitsLaterWrites() {
    val gatt = connect()
    assertEquals(23, call("requestMtu", mapOf("id" to MAC, "mtu" to 23)))
    val packets = mutableListOf<ByteArray>()
    val stack = shadowOf(gatt).gattCallback
    // Wraps the stack's callback to record each packet as it is written, then forwards the
    // callback so the plugin goes on to the next part.
    shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
      override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
        packets += c.value
        stack.onCharacteristicWrite(g, c, status)
      }
    })
    val data = ByteArray(45) { it.toByte() }
    assertEquals(true, call("writeCharacteristic", ids + ("value" to data.joinToString("") { "%02x".format(it) })))
    // With an MTU of 23, writes go out in parts of at most 20 bytes, so 45 bytes become 20, 20 and
    // 5; joined back together they equal the data.
    assertEquals(listOf(20, 20, 5), packets.map { it.size })
    assertArrayEquals(data, packets.reduce(ByteArray::plus))
  }

  @Test
  fun setConnectionPriority() {
    val gatt = connect()
    assertEquals(true, call("setConnectionPriority", mapOf("id" to MAC, "priority" to 2)))
    assertEquals(2, shadowOf(gatt).connectionPriority)
    assertEquals(false, call("setConnectionPriority", mapOf("id" to MAC, "priority" to 7)))
  }

  @Test
  fun startPairAnswersTrueOnceBondedOnTheMainThread() {
    // setCreatedBond(true) lets bonding succeed. The answer may come later from another thread, so
    // the test waits up to five seconds of real time, running the looper between sleeps. Getting
    // [true] also shows the answer came on the main thread.
    shadowOf(device).setCreatedBond(true)
    val answers = send("startPair", mapOf("id" to MAC))
    val end = System.currentTimeMillis() + 5_000
    while (answers.isEmpty() && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
    assertEquals(listOf(true), answers)
  }

  @Test
  fun operationsFailWithoutConnectionOrCharacteristic() {
    // With no connection each call still answers exactly once: null for the read and the MTU
    // request, false for the rest, and readRssi sends ReadRssiError.
    assertNull(call("readCharacteristic", ids))
    assertEquals(false, call("writeCharacteristic", ids + ("value" to "01")))
    assertEquals(false, call("stopListenCharacteristic", ids))
    assertNull(call("requestMtu", mapOf("id" to MAC, "mtu" to 50)))
    assertEquals(false, call("setPhyInfo", mapOf("id" to MAC, "phy" to 2)))
    assertEquals(false, call("setConnectionPriority", mapOf("id" to MAC, "priority" to 1)))
    send("readRssi", mapOf("id" to MAC))
    assertEquals(1, events("ReadRssiError").size)

    connect()
    // Even when connected, an unknown characteristic id still gives null and false.
    val missing = ids + ("characteristicId" to UUID.randomUUID().toString())
    assertNull(call("readCharacteristic", missing))
    assertEquals(false, call("startIndicateCharacteristic", missing))
  }

  @Test
  fun callsThatThrowAreStillAnswered() {
    // An id that is not a MAC address fails inside each call. Every call still answers once with
    // null or false and sends one NotifyBleExceptionLog, four in all.
    val bad = ids + ("id" to "not-a-mac")
    assertNull(call("readCharacteristic", bad))
    assertEquals(false, call("stopIndicateCharacteristic", bad))
    assertEquals(false, call("startPair", bad))
    assertNull(call("readPhyInfo", bad))
    assertEquals(4, events("NotifyBleExceptionLog").size)
  }
}
