/*
 * Plain reads of the display, the package manager and the secure settings, where each method
 * stands alone and keeps no state.
 */
package com.ralriro.platform_native_feature

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings

/** Screen size, watch check and device id. */
class DeviceInfo {

    /** The display's width and height in pixels and its density. */
    fun getScreenInfo(context: Context?, activity: Activity?): Map<String, Any> {
        // The activity's resources win over the context's, and at least one of the two must be
        // non-null.
        val metrics = (activity ?: context)!!.resources.displayMetrics
        return mapOf(
            "width" to metrics.widthPixels,
            "height" to metrics.heightPixels,
            "density" to metrics.density
        )
    }

    /**
     * False when context is null.
     */
    fun isWatch(context: Context?): Boolean =
        context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_WATCH) == true

    fun getUniqueDeviceId(context: Context?): String? =
        Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
}
