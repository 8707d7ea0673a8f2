/*
 * Picks the most recent cached location fix across the enabled providers, without asking for a new
 * one.
 */
package platform.nativefeature

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat

/** The newest last-known location. */
object PositionProvider {

    /** Latitude and longitude, or null without a location or the permission. */
    fun getPosition(context: Context?): Map<String, Double>? {
        if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked, and those without a fix drop out. The fix with the
        // latest time wins, so one at 2000 beats one at 1000. With no fixes the result is null.
        val newest = manager.getProviders(true)
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time } ?: return null
        return mapOf("latitude" to newest.latitude, "longitude" to newest.longitude)
    }
}
