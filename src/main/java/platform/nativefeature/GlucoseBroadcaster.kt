/*
 * Turns a glucose reading from a Flutter method call into Android broadcasts. Each method reads
 * glucose and timestamp first and returns without sending anything when either is missing, while
 * trend is passed on as given, null included. The first method sends the same extras to two fixed
 * packages in turn; the second sends one intent to the action and package that the call names.
 */
package platform.nativefeature

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall

/** Sends a glucose reading to other apps as a broadcast. */
class GlucoseBroadcaster {

    /** The xDrip+ BgEstimate broadcast, once to AAPS and once to xDrip+. */
    fun broadcastToAapsAndXdrip(context: Context?, call: MethodCall) {
        // Reading through Number accepts an Int or a Long from the call, so 108 is sent as the
        // double 108.0.
        val glucose = call.argument<Number>("glucose")?.toDouble() ?: return
        val timestamp = call.argument<Number>("timestamp")?.toLong() ?: return
        for (packageName in listOf("info.nightscout.androidaps", "com.eveningoutpost.dexdrip")) {
            val intent = Intent("com.eveningoutpost.dexdrip.BgEstimate")
                .setPackage(packageName)
                .putExtra("com.eveningoutpost.dexdrip.Extras.BgEstimate", glucose)
                .putExtra("com.eveningoutpost.dexdrip.Extras.Time", timestamp)
                .putExtra("com.eveningoutpost.dexdrip.Extras.BgSlopeName", call.argument<String>("trend"))
            // A null context sends nothing.
            context?.sendBroadcast(intent)
        }
    }

    /** The reading under the call's own argument names, with the action and package it names. */
    fun broadcastToPartner(context: Context?, call: MethodCall) {
        val glucose = call.argument<Number>("glucose")?.toDouble() ?: return
        val timestamp = call.argument<Number>("timestamp")?.toLong() ?: return
        val intent = Intent(call.argument<String>("action"))
            .setPackage(call.argument<String>("packageName"))
            .putExtra("glucose", glucose)
            .putExtra("timestamp", timestamp)
            .putExtra("trend", call.argument<String>("trend"))
        context?.sendBroadcast(intent)
    }
}
