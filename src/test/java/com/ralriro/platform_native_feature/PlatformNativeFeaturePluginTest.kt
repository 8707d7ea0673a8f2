/*
 * Runs the native-feature plugin under Robolectric with an activity attached. For each method call
 * it checks the answer along with the side effects left in shadowed Android services: started
 * activities, wake locks, broadcasts, settings, content inserts and permission requests. The call
 * helper records only an answer given during the call. install, which answers later, is checked
 * through the answer field after the looper runs. started pops one started intent per use, so each
 * assertion consumes the page that the call before it opened.
 */
package com.ralriro.platform_native_feature

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class PlatformNativeFeaturePluginTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Events sent on this messenger are dropped; the screen test opens and cancels its stream
     * through it.
     */
    private val messenger = BinaryMessenger { _, _ -> }
    private lateinit var activity: Activity
    /**
     * Kept as a field so a delayed answer can be read after the looper runs. call resets it to
     * "none" first, so a call that never answers is not mistaken for the previous call's answer.
     */
    private var answer: Any? = null
    private val plugin = PlatformNativeFeaturePlugin()

    @Before
    fun attach() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.apply {
            onAttachedToEngine(FlutterPluginBinding(app, messenger))
            // Gives the plugin an activity; the permission request made by hwSystemManager is
            // later checked on it.
            onAttachedToActivity { activity }
        }
    }

    /**
     * via lets a test reach a second plugin attached to another messenger.
     */
    private fun call(method: String, args: Map<String, Any?>? = null, via: BinaryMessenger = messenger): Any? {
        answer = "none"
        via.call("platform_native_feature:feature", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = "error $code" }
            override fun notImplemented() { answer = "notImplemented" }
        })
        return answer
    }

    /**
     * Each use takes the next started activity, and returns null when none is left.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    private fun power() = shadowOf(app.getSystemService(PowerManager::class.java))

    @Test
    fun batteryWhiteListAndHomeScreen() {
        // The request page carries this app as a package: URI.
        assertEquals(true, call("requestAddWhiteList"))
        started()!!.run {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, action)
            assertEquals("package:${app.packageName}", dataString)
        }
        // isInWhiteList follows the power manager's ignore-battery-optimizations flag for this
        // package.
        assertEquals(false, call("isInWhiteList"))
        power().setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, call("isInWhiteList"))
        assertEquals(true, call("openWhiteList"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started()!!.action)
        assertEquals(true, call("pushAppToDesktop"))
        started()!!.run { assertEquals(Intent.ACTION_MAIN, action); assertTrue(hasCategory(Intent.CATEGORY_HOME)) }
    }

    @Test
    fun screenStatusAndStream() {
        power().setIsInteractive(false)
        // The screen status is 1 while the screen is not interactive and 0 while it is.
        assertEquals(1, call("currentScreenStatus"))
        power().setIsInteractive(true)
        assertEquals(0, call("currentScreenStatus"))
        /** Opens the stream, sends the broadcast action and returns what this listen received. */
        fun listen(action: String): List<Any?> {
            val events = mutableListOf<Any?>()
            messenger.listen("platform_native_feature:screen", null, object : EventChannel.EventSink {
                override fun success(event: Any?) { events += event }
                override fun error(code: String, message: String?, details: Any?) {}
                override fun endOfStream() {}
            })
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
            return events
        }
        // After cancel, a new listen gets only the new broadcast while the first list stays as it
        // was, so a cancelled sink hears nothing more.
        val first = listen(Intent.ACTION_SCREEN_OFF)
        assertEquals(listOf(Intent.ACTION_SCREEN_OFF), first)
        messenger.cancel("platform_native_feature:screen", null)
        assertEquals(listOf(Intent.ACTION_SCREEN_ON), listen(Intent.ACTION_SCREEN_ON))
        assertEquals(listOf(Intent.ACTION_SCREEN_OFF), first)
    }

    @Test
    fun wakeLocks() {
        assertEquals(true, call("wakeLockAcquire"))
        // The same wake lock is reused: the lock from the first acquire is held again after the
        // timed acquire.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        assertEquals(true, call("wakeLockRelease"))
        assertTrue(!lock.isHeld)
        call("wakeLockAcquire", mapOf("timeout" to 1000))
        assertTrue(lock.isHeld)
        // With a timeout of 1000, the lock is released once 1001 ms of looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001))
        assertTrue(!lock.isHeld)
        assertEquals(true, call("makeScreenBright", mapOf("millisecond" to 3000)))
        // The bright lock is expected to have been held once and to be already released when the
        // call returns, without the looper running its 3000 ms.
        ShadowPowerManager.getLatestWakeLock().run {
            assertEquals("Screen:bright", shadowOf(this).tag)
            assertEquals(1, shadowOf(this).timesHeld)
            assertTrue(!isHeld)
        }
    }

    @Test
    fun networkAndStorage() {
        assertEquals(true, call("clearLocalStorage"))
        assertEquals(false, call("checkVPN"))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Marking the active network's capabilities with VPN transport turns checkVPN from false
        // to true.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, vpn)
        assertEquals(true, call("checkVPN"))
        // The stats are 100 total, 20 free and 10 available blocks. The remainder comes from the
        // available blocks, 10 * BLOCK_SIZE, not from the free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10)
        val block = ShadowStatFs.BLOCK_SIZE.toLong()
        assertEquals(mapOf("totoal" to 100 * block, "remainder" to 10 * block), call("getPhoneStorageSpace"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun deviceFacts() {
        // The CPU info answer is the hardware value that ShadowBuild sets.
        ShadowBuild.setHardware("qcom")
        assertEquals("qcom", call("getCpuInfo"))
        // 360 by 640 dp at xxhdpi, density 3, gives 1080 by 1920 pixels.
        assertEquals(mapOf("width" to 1080, "height" to 1920, "density" to 3f), call("getDeviceScreenSize"))
        assertEquals(false, call("officialCheckIsWatch"))
        assertEquals(false, call("isSupportNFC"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WATCH, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        assertEquals(true, call("officialCheckIsWatch"))
        assertEquals(true, call("isSupportNFC"))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "id42")
        assertEquals("id42", call("getUniqueDeviceID"))
        ShadowBuild.setSupportedAbis(arrayOf("armeabi-v7a", "armeabi"))
        // With only 32-bit ABIs listed the answer is false; with x86_64 it is true.
        assertEquals(false, call("isSupporting64BitAbi"))
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        assertEquals(true, call("isSupporting64BitAbi"))
        // Without the system property the version is an empty string; once the property is
        // overridden, its value is returned.
        assertEquals("", call("getHarmonyVersion"))
        ShadowSystemProperties.override("hw_sc.build.platform.version", "3.0.0")
        assertEquals("3.0.0", call("getHarmonyVersion"))
        // hasFloatingPermission and ispowerSavingMode follow the overlay and power-save states
        // that the shadows set.
        assertEquals(false, call("hasFloatingPermission"))
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("hasFloatingPermission"))
        assertEquals(false, call("ispowerSavingMode"))
        power().setIsPowerSaveMode(true)
        assertEquals(true, call("ispowerSavingMode"))
        // The expected string is fixed, so this holds only while the release of the SDK the test
        // runs on is 15.
        assertEquals("Android 15", call("getPlatformVersion"))
        assertEquals("notImplemented", call("noSuchMethod"))
    }

    @Test
    fun permissionAndSettingsPages() {
        // The overlay page opens only while drawing overlays is not allowed; once it is allowed,
        // the call still answers true but starts nothing.
        assertEquals(true, call("jumpToFloatingSetting"))
        started()!!.run {
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, action)
            assertEquals("package:${app.packageName}", dataString)
        }
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals(true, call("jumpToFloatingSetting"))
        assertNull(started())
        assertEquals(true, call("hwSystemManager"))
        // The notification permission is requested on the attached activity; after a config-change
        // detach and reattach, it is requested on the new activity.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        val rotated = Robolectric.buildActivity(Activity::class.java).setup().get()
        plugin.onDetachedFromActivityForConfigChanges()
        plugin.onReattachedToActivityForConfigChanges { rotated }
        call("hwSystemManager")
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rotated).lastRequestedPermission.requestedPermissions.toList())
        // startToAutoStartSetting opens this app's details page.
        assertEquals(true, call("startToAutoStartSetting"))
        started()!!.run {
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, action)
            assertEquals("package:${app.packageName}", dataString)
        }
    }

    @Test
    fun makerPages() {
        // With no manufacturer set, the generic battery optimization page opens; once a
        // manufacturer is set, a component in that maker's package opens instead.
        assertEquals(true, call("goToBatterySaverSettings"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started()!!.action)
        ShadowBuild.setManufacturer("Xiaomi")
        call("goToBatterySaverSettings")
        assertEquals("com.miui.securitycenter", started()!!.component!!.packageName)
        assertEquals(true, call("goToVivoPermissionSettings"))
        started()!!.run {
            assertEquals("com.vivo.permissionmanager", component!!.packageName)
            // The permission page is given this app's package under the packagename extra.
            assertEquals(app.packageName, getStringExtra("packagename"))
        }
    }

    @Test
    fun makerPagesFallBackWhenTheirAppIsMissing() {
        ShadowBuild.setManufacturer("Xiaomi")
        // checkActivities makes intents that resolve to no activity fail to start. Only the
        // generic settings pages are registered, so both calls fall back to them and still answer
        // true.
        shadowOf(app).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        val settings = ComponentName("com.android.settings", "Settings")
        pm.addActivityIfNotPresent(settings)
        pm.addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        pm.addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("package") })
        assertEquals(true, call("goToBatterySaverSettings"))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started()!!.action)
        assertEquals(true, call("goToVivoPermissionSettings"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started()!!.action)
    }

    @Test
    fun appStore() {
        assertEquals(true, call("launchAppStoreDetail", mapOf("storeUri" to "market://details?id=x", "marketPkg" to "com.android.vending")))
        started()!!.run {
            assertEquals(Intent.ACTION_VIEW, action)
            assertEquals("market://details?id=x", dataString)
            assertEquals("com.android.vending", `package`)
            assertTrue(flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        // Without storeUri the call answers false. With checkActivities on and no store activity
        // registered, it answers false as well.
        assertEquals(false, call("launchAppStoreDetail", mapOf("marketPkg" to "com.android.vending")))
        shadowOf(app).checkActivities(true)
        assertEquals(false, call("launchAppStoreDetail", mapOf("storeUri" to "market://details?id=x")))
    }

    @Test
    fun position() {
        // The answer is null without the location permission, and null again with it while no
        // provider has a fix.
        assertNull(call("getPosition"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertNull(call("getPosition"))
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        fun at(provider: String, lat: Double, time: Long) =
            lm.setLastKnownLocation(provider, Location(provider).apply { latitude = lat; longitude = 2.0; this.time = time })
        // The GPS provider has the later fix, 2000 against 1000, so its latitude of 1.0 wins over
        // 5.0.
        at(LocationManager.GPS_PROVIDER, 1.0, 2000)
        at(LocationManager.NETWORK_PROVIDER, 5.0, 1000)
        assertEquals(mapOf("latitude" to 1.0, "longitude" to 2.0), call("getPosition"))
    }

    @Test
    fun savePdf() {
        val bytes = byteArrayOf(1, 2, 3)
        val out = ByteArrayOutputStream()
        val resolver = shadowOf(app.contentResolver)
        // The stream is registered at id 1, the URI the first insert is expected to return, so it
        // receives the bytes the plugin writes.
        val downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        resolver.registerOutputStream(Uri.withAppendedPath(downloads, "1"), out)
        assertEquals(true, call("savePdf", mapOf("fileName" to "a.pdf", "dirName" to "docs", "bytes" to bytes)))
        resolver.insertStatements.single().contentValues.run {
            assertEquals("Download/docs", getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            assertEquals("a.pdf", getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        }
        assertEquals(bytes.toList(), out.toByteArray().toList())
        // After writing, the row is updated with IS_PENDING 0. Leaving out bytes and dirName
        // answers with the error code INVALID.
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("error INVALID", call("savePdf", mapOf("fileName" to "a.pdf")))
    }

    @Test
    fun install() {
        val apk = File(app.filesDir, "a.apk").apply { writeText("apk") }
        val args = mapOf("applicationId" to app.packageName, "filePath" to apk.path)
        // Without permission to install packages, the call answers false and opens the
        // unknown-sources page for this app.
        assertEquals(false, call("install", args))
        started()!!.run {
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, action)
            assertEquals("package:${app.packageName}", dataString)
        }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // With permission granted, a missing file still answers false.
        assertEquals(false, call("install", args + ("filePath" to File(app.filesDir, "b.apk").path)))
        call("install", args)
        // The install answer comes only after 300 ms of looper time, so it is read from answer
        // rather than from call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(true, answer)
        started()!!.run {
            // The file is shared through a content URI under this package's provider authority,
            // with the package-archive type and read permission granted.
            assertEquals("content://${app.packageName}.provider/files/a.apk", dataString)
            assertEquals("application/vnd.android.package-archive", type)
            assertTrue(flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun glucoseBroadcasts() {
        val reading = mapOf("glucose" to 108, "timestamp" to 1700000000000L, "trend" to "Flat")
        // Both broadcast calls answer null. The fixed-receiver call sends one intent per package,
        // in this order.
        assertNull(call("broadcastGlucoseToAAPSAndXDrip", reading))
        val sent = shadowOf(app).broadcastIntents
        assertEquals(listOf("info.nightscout.androidaps", "com.eveningoutpost.dexdrip"), sent.map { it.`package` })
        sent.forEach {
            assertEquals("com.eveningoutpost.dexdrip.BgEstimate", it.action)
            assertEquals(108.0, it.getDoubleExtra("com.eveningoutpost.dexdrip.Extras.BgEstimate", 0.0), 0.0)
            assertEquals(1700000000000L, it.getLongExtra("com.eveningoutpost.dexdrip.Extras.Time", 0))
            assertEquals("Flat", it.getStringExtra("com.eveningoutpost.dexdrip.Extras.BgSlopeName"))
        }
        shadowOf(app).clearBroadcastIntents()
        assertNull(call("broadcastGlucoseToPartner", reading + mapOf("action" to "partner.GLUCOSE", "packageName" to "partner.app")))
        shadowOf(app).broadcastIntents.single().run {
            assertEquals("partner.GLUCOSE", action)
            assertEquals("partner.app", `package`)
            assertEquals(108.0, getDoubleExtra("glucose", 0.0), 0.0)
            assertEquals(1700000000000L, getLongExtra("timestamp", 0))
            assertEquals("Flat", getStringExtra("trend"))
        }
        shadowOf(app).clearBroadcastIntents()
        // Without glucose, neither call sends anything.
        call("broadcastGlucoseToAAPSAndXDrip", reading - "glucose")
        call("broadcastGlucoseToPartner", reading - "glucose" + mapOf("action" to "partner.GLUCOSE", "packageName" to "partner.app"))
        assertEquals(0, shadowOf(app).broadcastIntents.size)
    }

    @Test
    fun huaweiSync() {
        // The secret is passed Base64-encoded. The expected signature is HMAC-SHA256, keyed by the
        // decoded secret, over appId, an underscore and the encoded secret, then Base64-encoded.
        val secret = Base64.getEncoder().encodeToString("secret-key".toByteArray())
        val args = mapOf("appId" to "a1", "scheme" to "app://back?x=1", "schemeSecret" to secret)
        assertEquals("200", call("toHuaweiSyncData", args))
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret-key".toByteArray(), "HmacSHA256")) }
        val signature = Base64.getEncoder().encodeToString(mac.doFinal("a1_$secret".toByteArray()))
        started()!!.run {
            // The intent's flags must be exactly FLAG_ACTIVITY_CLEAR_TASK, with no other flag set.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, flags)
            assertEquals(signature, data!!.getQueryParameter("signature"))
            assertEquals("app://back?x=1", data!!.getQueryParameter("redirectUrl"))
            assertEquals("a1", data!!.getQueryParameter("appId"))
        }
        // The call answers "200" when the page starts and "400" when checkActivities finds no
        // activity for it. A plugin that was never given an activity answers an empty string.
        shadowOf(app).checkActivities(true)
        assertEquals("400", call("toHuaweiSyncData", args))
        val bare = BinaryMessenger { _, _ -> }
        PlatformNativeFeaturePlugin().onAttachedToEngine(FlutterPluginBinding(app, bare))
        assertEquals("", call("toHuaweiSyncData", args, bare))
    }
}
