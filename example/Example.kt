/*
 * A JUnit test that runs under Robolectric, so every Android framework call it makes is answered
 * by Robolectric's shadows, and it asserts nothing and only prints. The order of setup matters:
 * the Bluetooth state and the storage stats are registered before any plugin can read them. Both
 * plugins attach to the engine binding before the activity is handed to the platform plugin.
 */
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Environment
import ble.plugin.BlePlugin
import com.ralriro.platform_native_feature.PlatformNativeFeaturePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import unnamed.IsEnabledMessage
import unnamed.ToggleMessage
import unnamed.WakelockMessageCodec

/**
 * Does the engine's part: attaches both plugins on Robolectric's application and an activity,
 * calls a few methods and prints each reply and event, then round-trips the codec's messages.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Messages that the plugins send on their own are printed as events, with their channel,
        // method and arguments.
        val messenger = BinaryMessenger { channel, call -> println("event  $channel ${call.method}: ${call.arguments}") }
        val app = RuntimeEnvironment.getApplication()
        // The phone's part: its Bluetooth radio is on, and its data partition has 4096 blocks, 1024 free.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setState(BluetoothAdapter.STATE_ON)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4096, 1024, 1024)
        // Both plugins get this same binding, so they share one application and one messenger.
        val binding = FlutterPluginBinding(app, messenger)
        BlePlugin().onAttachedToEngine(binding)
        val platform = PlatformNativeFeaturePlugin()
        platform.onAttachedToEngine(binding)
        // setup() drives the activity through create, start and resume, so it is already resumed
        // when the plugin receives it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        platform.onAttachedToActivity { activity }

        val calls = listOf(
            "sy_bluetooth_plugin" to "getPlatformVersion",
            "sy_bluetooth_plugin" to "checkBluetoothState",
            "platform_native_feature:feature" to "getPlatformVersion",
            "platform_native_feature:feature" to "getPhoneStorageSpace"
        )
        // The calls run one after another, and each Result prints one line whichever way the
        // plugin answers.
        for ((channel, method) in calls) {
            messenger.call(channel, MethodCall(method, emptyMap<String, Any>()), object : MethodChannel.Result {
                override fun success(result: Any?) = println("reply  $channel $method: $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("error  $channel $method: $errorCode $errorMessage")
                override fun notImplemented() = println("reply  $channel $method: not implemented")
            })
        }

        val codec = WakelockMessageCodec()
        for (message in listOf(ToggleMessage(true), IsEnabledMessage(false))) {
            // Each message is encoded and the bytes are decoded again, so every printed line shows
            // a message beside what its own bytes decode to.
            println("codec  $message -> ${codec.decodeMessage(codec.encodeMessage(message))}")
        }
    }
}
