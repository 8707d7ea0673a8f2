package platform.nativefeature

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.ralriro.platform_native_feature.screen.ScreenBroadcastReceiver
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel.Result

class ScreenStateManager(
    private val context: Context?,
    private var receiver: ScreenBroadcastReceiver? = null
) {
    fun stopListening() {
        val receiver = receiver
        // Unregistering is skipped when no receiver is registered.
        if (receiver != null) {
            context?.unregisterReceiver(receiver)
            this.receiver = null
        }
    }

    /** 检测屏幕是否熄灭  */
    fun isScreenOff(result: Result) {
        if (context != null) {
            val powerManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val isScreenOff = !powerManager.isInteractive
            // Reports 1 when the device is not interactive and 0 otherwise, as an integer rather
            // than a Boolean.
            result.success(if (isScreenOff) 1 else 0)
        }
    }

    fun startListening(sink: EventSink) {
        // A receiver from an earlier listen holds that listen's sink, so it is unregistered and
        // replaced by one for the new sink.
        stopListening()
        receiver = ScreenBroadcastReceiver(sink)
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        // Listens for screen-on, screen-off and user-present broadcasts.
        context?.registerReceiver(receiver, intentFilter)
    }
}
