/*
 * Stateless helpers. The two storage figures measure the data partition afresh on every call.
 * getVersion reaches the hidden static SystemProperties.get(key, default) by reflection and
 * invokes it with a null receiver, because the method is static.
 */
package com.ralriro.platform_native_feature

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings

/** Permissions, app settings, storage figures and the HarmonyOS version. */
object Utils {

    /** Asks for the permission the foreground notification needs, from Android 13 on. */
    fun requestPermissions(activity: Activity?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request code is 1, and the result goes to the activity's
            // onRequestPermissionsResult. Nothing is requested when activity is null.
            activity?.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    fun openAppSettings(context: Context?) {
        // The package URI opens this app's own details page, and NEW_TASK lets a context that is
        // not an activity start it.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context!!.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /** Bytes of the data partition. */
    fun getTotal(): Long = StatFs(Environment.getDataDirectory().path).totalBytes

    /** Bytes still available on the data partition. */
    fun getRemainder(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    /** The HarmonyOS version, "" where the system property is not set. */
    fun getVersion(): String =
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, "hw_sc.build.platform.version", "") as String
}
