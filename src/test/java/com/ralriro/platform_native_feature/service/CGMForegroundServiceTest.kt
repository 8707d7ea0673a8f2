/*
 * Drives PlatformNativeFeaturePlugin under Robolectric by sending method calls on the
 * platform_native_feature:feature channel through the messenger the plugin was attached with. Each
 * test then checks the reply and what Robolectric's shadows recorded: the service intent started
 * or stopped, the notification posted under an id, and its RemoteViews inflated into real views.
 * attach runs before each test, so the channel handler exists and POST_NOTIFICATIONS is granted
 * before any call. Readings always use notification id 9, so each reading call reads back the
 * notification it just posted.
 */
package com.ralriro.platform_native_feature.service

import android.Manifest
import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import com.ralriro.platform_native_feature.PlatformNativeFeaturePlugin
import com.ralriro.platform_native_feature.R
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CGMForegroundServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Calls that the plugin sends back with invokeMethod are dropped; these tests only drive calls
     * into the plugin.
     */
    private val messenger = BinaryMessenger { _, _ -> }
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)

    @Before
    fun attach() {
        // Registers the plugin's channel handler on messenger; without it, call would find no
        // handler for the channel.
        PlatformNativeFeaturePlugin().onAttachedToEngine(FlutterPluginBinding(app, messenger))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Any? {
        // Starts as "none", so a call that never replies, such as notImplemented, is told apart
        // from success(null). An error leaves its code, which makes assertNull fail and name it.
        // The reply must come before the handler returns, because answer is read right after.
        var answer: Any? = "none"
        messenger.call("platform_native_feature:feature", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() {}
        })
        return answer
    }

    /**
     * Posts a reading under id 9 with fixed fields, checks that the plugin answered success(null),
     * and returns the notification now under id 9, or null when none was posted.
     */
    private fun reading(viewSupport: Int, trend: String = "up", glucose: String = "5.6", appName: String = "Sensor") =
        call("updateForeground", mapOf("runtimeType" to "cgm", "notifyId" to 9, "channelId" to "cgm", "channelName" to "Readings",
            "appName" to appName, "formattedTimestamp" to "12:30", "glucose" to glucose, "glucoseUnit" to "mmol/L",
            "content" to "No reading", "trend" to trend, "viewSupport" to viewSupport)).let { answer ->
            assertNull(answer)
            notifications.getNotification(9)
        }

    /**
     * Inflates the RemoteViews against a FrameLayout parent so that their child views can be
     * looked up by id.
     */
    private fun RemoteViews.show(): View = apply(app, FrameLayout(app))

    private fun View.at(id: Int): View = findViewById<View>(id)!!

    private fun View.text(id: Int) = (at(id) as TextView).text.toString()

    @Test
    fun startForegroundRunsTheServiceWithTheSystemNotification() {
        assertNull(call("startForeground", mapOf("runtimeType" to "system", "title" to "Monitoring", "content" to "Connected",
            "notifyId" to 7, "channelId" to "alerts", "channelName" to "Alerts")))
        // Robolectric records the started intent without running the service, so the test builds
        // the service from that same intent and runs onCreate and onStartCommand itself.
        val intent = shadowOf(app).nextStartedService
        assertEquals(CGMForegroundService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(CGMForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        assertEquals("alerts", shown.channelId)
        assertEquals("Monitoring", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Connected", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The channel must have been created under channelId, with channelName as its visible
        // name.
        assertEquals("Alerts", manager.getNotificationChannel("alerts")!!.name)
    }

    @Test
    fun updateForegroundPostsTheReadingInItsLayout() {
        val posted = reading(viewSupport = 1)
        assertEquals(R.mipmap.ic_launcher, posted.smallIcon.resId)
        val view = posted.contentView.show()
        assertEquals(R.mipmap.ic_launcher, shadowOf((view.at(R.id.icon) as ImageView).drawable).createdFromResId)
        assertEquals("Sensor", view.text(R.id.appName))
        assertEquals("12:30", view.text(R.id.time))
        assertEquals("5.6", view.text(R.id.glucose))
        assertEquals("mmol/L", view.text(R.id.glucoseUnit))
        assertEquals(View.VISIBLE, view.at(R.id.trend_up).visibility)
    }

    @Test
    fun updateForegroundPostsNothingWithoutPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission denied, nothing is posted under id 9, yet reading still requires the
        // call to answer success(null).
        assertNull(reading(viewSupport = 1))
    }

    @Test
    fun isForegroundWorkingFollowsTheRunningServicesAndStopForegroundStopsIt() {
        val activityManager = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // The plugin's answer follows this faked list of running services: true while the list
        // names CGMForegroundService, false once it is emptied.
        activityManager.setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, CGMForegroundService::class.java)
        }))
        assertEquals(true, call("isForegroundWorking"))
        assertNull(call("stopForeground"))
        // stopForeground must stop CGMForegroundService by its component; Robolectric only records
        // the stop.
        assertEquals(CGMForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        activityManager.setServices(emptyList())
        assertEquals(false, call("isForegroundWorking"))
    }

    @Test
    fun layoutFollowsViewSupportAndWhetherThereIsAValue() {
        // The asserted layout choice: viewSupport 1 uses cgm_foreground_value for both views,
        // viewSupport 0 uses cgm_foreground_small_value with its own heads-up layout, and an empty
        // glucose switches to content layouts that show "No reading".
        val normal = reading(viewSupport = 1)
        assertEquals(R.layout.cgm_foreground_value, normal.contentView.layoutId)
        assertEquals(R.layout.cgm_foreground_value, normal.headsUpContentView.layoutId)
        val small = reading(viewSupport = 0)
        assertEquals(R.layout.cgm_foreground_small_value, small.contentView.layoutId)
        assertEquals(R.layout.cgm_foreground_small_value_headsup, small.headsUpContentView.layoutId)
        assertEquals("5.6", small.headsUpContentView.show().text(R.id.glucose))
        assertEquals("No reading", reading(viewSupport = 1, glucose = "").contentView.show().text(R.id.content))
        // With viewSupport 0 and no glucose, the collapsed view uses cgm_foreground_small_content,
        // while the heads-up view still carries the content text.
        val smallContent = reading(viewSupport = 0, glucose = "")
        assertEquals(R.layout.cgm_foreground_small_content, smallContent.contentView.layoutId)
        assertEquals("No reading", smallContent.headsUpContentView.show().text(R.id.content))
    }

    @Test
    fun trendShowsOnlyItsArrow() {
        // "none" and the unknown "rising" map to null, meaning no arrow may be visible for them.
        val arrows = mapOf("up" to R.id.trend_up, "upLittle" to R.id.trend_up_little, "normal" to R.id.trend_normal,
            "downLittle" to R.id.trend_down_little, "down" to R.id.trend_down, "upLarge" to R.id.trend_up_large,
            "downLarge" to R.id.trend_down_large, "none" to null, "rising" to null)
        for ((trend, shown) in arrows) {
            val view = reading(viewSupport = 0, trend = trend).contentView.show()
            for (id in arrows.values.filterNotNull()) {
                // The trend is the failure message; each arrow must be visible exactly when it is
                // the one mapped to trend.
                assertEquals(trend, id == shown, view.at(id).visibility == View.VISIBLE)
            }
        }
    }

    @Test
    fun largeArrowsHaveAnAlternateForOttai() {
        // Posts with viewSupport 1 and returns the resource id that the arrow's drawable was
        // created from.
        val arrow = { appName: String, trend: String, id: Int ->
            shadowOf((reading(1, trend, appName = appName).contentView.show().at(id) as ImageView).drawable).createdFromResId
        }
        assertEquals(R.drawable.up_large, arrow("Sensor", "upLarge", R.id.trend_up_large))
        // For large arrows, the app names "Ottai" and "欧态" select the _ottai drawables, while
        // "Sensor" keeps the plain ones.
        assertEquals(R.drawable.up_large_ottai, arrow("Ottai", "upLarge", R.id.trend_up_large))
        assertEquals(R.drawable.down_large, arrow("Sensor", "downLarge", R.id.trend_down_large))
        assertEquals(R.drawable.down_large_ottai, arrow("欧态", "downLarge", R.id.trend_down_large))
    }
}
