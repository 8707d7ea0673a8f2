/*
 * Keeps no state: onReceive forwards the broadcast's action string to the Flutter event sink, or
 * null when the intent is null.
 */
package com.ralriro.platform_native_feature.screen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.EventChannel.EventSink

/** Hands the action of each screen broadcast to the sink. */
class ScreenBroadcastReceiver(private val sink: EventSink) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        sink.success(intent?.action)
    }
}
