/*
 * Launches outside activities from any context, and always adds FLAG_ACTIVITY_NEW_TASK because the
 * context need not be an activity. startFirst turns a missing target into false, so each caller
 * can fall back. jumpToManufacturerSettings first tries this phone maker's own page, then the
 * battery optimization list. The permission method falls back to Utils.openAppSettings.
 */
package com.ralriro.platform_native_feature

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Opens app stores and the phone makers' own settings pages. */
object JumpUtil {

    /** Background / battery management pages, by lower-case Build.MANUFACTURER. */
    private val manufacturerPages = mapOf(
        "huawei" to ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "honor" to ComponentName("com.hihonor.systemmanager", "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        "xiaomi" to ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        "oppo" to ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        "vivo" to ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
        "samsung" to ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")
    )

    fun getTag(): String = "JumpUtil"

    /** Opens storeUri, in marketPkg's app when that is given; false when nothing took it. */
    fun openUri(context: Context, storeUri: String, marketPkg: String): Boolean {
        if (storeUri.isEmpty()) {
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // With a package set, only that app can take the intent, and if it is not installed
        // startFirst returns false rather than letting another app open the URI.
        if (marketPkg.isNotEmpty()) {
            intent.setPackage(marketPkg)
        }
        return startFirst(context, intent)
    }

    fun jumpToManufacturerSettings(context: Context) {
        val batterySettings = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        // The name is lower-cased so that any casing of Build.MANUFACTURER matches the keys.
        val page = manufacturerPages[Build.MANUFACTURER.lowercase()]
        // The general list opens when the maker has no entry or its page does not exist on this
        // phone, and a failure of that list is ignored.
        if (page == null || !startFirst(context, Intent().setComponent(page))) {
            startFirst(context, batterySettings)
        }
    }

    fun openVivoPermissionSettings(context: Context) {
        val intent = Intent()
            .setComponent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"))
            .putExtra("packagename", context.packageName)
        if (!startFirst(context, intent)) {
            Utils.openAppSettings(context)
        }
    }

    /**
     * Only ActivityNotFoundException is caught, so any other exception from startActivity reaches
     * the caller.
     */
    private fun startFirst(context: Context, intent: Intent): Boolean =
        try {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
}
