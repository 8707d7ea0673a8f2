/*
 * Runs a sticky foreground service whose ongoing notification shows either a plain title and text
 * or a custom glucose-reading layout. The same companion object also holds helpers that answer
 * Flutter method-channel results. saveNoticeArguments writes incoming arguments to the
 * "alarmService" shared preferences. loadNoticeData reads them back, overwrites the shared
 * companion notifyId, channelId and channelName, and returns a SystemNoticeData, a CgmNoticeData
 * or a bare NoticeData. Both the service start path (startNoticeService, onStartCommand,
 * createForegoundService) and showNotification build through createBuilder and createChannel, so
 * arguments must be saved before either runs for their values to appear.
 */
package com.ralriro.platform_native_feature.service

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.RemoteViews

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.ralriro.platform_native_feature.JumpUtil
import com.ralriro.platform_native_feature.R
import com.ralriro.platform_native_feature.Utils

import io.flutter.Log
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import model.CgmNoticeData
import model.NoticeData
import model.SystemNoticeData

/**
 * Foreground service that posts one ongoing notification and returns START_STICKY, so the system
 * may recreate it after the process is killed.
 */
class CGMForegroundService : Service() {

    /**
     * Keeps a repeated onStartCommand on the same instance from loading and promoting again; it
     * lives on the instance, so a recreated service starts from false and reads the stored
     * preferences afresh.
     */
    var started = false

    override fun onCreate() {}

    /**
     * Every startForegroundService call lands here, but only the first on this instance builds the
     * notification. Later calls return at once without rereading preferences, so updated arguments
     * reach the screen through showNotification, which reposts under the same notifyId.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true
            // Loading has to come first because it sets the notifyId and channelId that the
            // builder and startForeground then use.
            val noticeData = loadNoticeData(this)
            createForegoundService(noticeData)
        }
        return START_STICKY
    }

    /**
     * Creates the channel before building, because on Android 8.0 and later a notification aimed
     * at a channel that does not exist is not shown. Any exception is only logged, which leaves
     * the service running without having entered the foreground.
     */
    fun createForegoundService(noticeData: NoticeData) {
        try {
            createChannel(this.applicationContext)
            val notification = createBuilder(this.applicationContext, noticeData)
            // From Android 11 (R) the connected-device foreground type is passed explicitly; older
            // versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                this.startForeground(notifyId, notification.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                this.startForeground(notifyId, notification.build())
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // 本示例中不需要绑定
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // 在Service销毁时执行任何清理工作。
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Cancels by the companion notifyId, which matches the posted notification as long as
        // loadNoticeData has not changed that id in the meantime.
        nm.cancel(notifyId)
        stopNoticeService(this)
    }

    companion object {

        private const val TAG = "CGMForegroundService"

        /**
         * Defaults used until loadNoticeData runs. channelId and channelName are replaced only by
         * non-empty stored strings, while notifyId is overwritten on every system or cgm load with
         * the stored value, or 8583 when none was saved.
         */
        var channelId = "ralriro_channel"
        var notifyId = 8583
        var channelName = "notice"

        /**
         * Picks one of four layouts from two flags. Android 12 and later with viewSupport other
         * than 1 selects a small layout, and every other case selects a regular one. A reading
         * layout is chosen only when both time and glucose are non-empty. Example: SDK 31,
         * viewSupport 0, time "10:05" and glucose "" give cgm_foreground_small_content, filled
         * with the content text. Below Android 12 viewSupport is ignored.
         */
        @TargetApi(Build.VERSION_CODES.S)
        private fun createRemoteViews(context: Context, noticeData: CgmNoticeData): RemoteViews {
            val isAndroid12Up = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            val isNormalNotice = noticeData.viewSupport == 1
            val hasValue =  !noticeData.time.isNullOrEmpty() && !noticeData.glucose.isNullOrEmpty()

            val remoteViewResId = if (isAndroid12Up) {
                if (isNormalNotice) {
                    if (hasValue) {
                        R.layout.cgm_foreground_value
                    } else {
                        R.layout.cgm_foreground_content
                    }
                } else {
                    if (hasValue) {
                        R.layout.cgm_foreground_small_value
                    } else {
                        R.layout.cgm_foreground_small_content
                    }
                }
            } else {
                if (hasValue) {
                    R.layout.cgm_foreground_value
                } else {
                    R.layout.cgm_foreground_content
                }
            }

            Log.d(TAG, "remoteViewResId: $remoteViewResId")
            val remoteViews = RemoteViews(context.packageName, remoteViewResId)

            // Small layouts receive only the reading or the content text. Only the regular layouts
            // get the launcher icon and the app name, and they are used on every pre-12 device
            // regardless of viewSupport.
            if (isAndroid12Up && !isNormalNotice) {

                if (hasValue) {
                    remoteViews.setTextViewText(R.id.time, noticeData.time)
                    remoteViews.setTextViewText(R.id.glucose, noticeData.glucose)
                    remoteViews.setTextViewText(R.id.glucoseUnit, noticeData.glucoseUnit)
                    setTrendView(remoteViews, noticeData.trend, noticeData.appName)
                } else {
                    remoteViews.setTextViewText(R.id.content, noticeData.content)
                }
            } else {
                remoteViews.setImageViewResource(R.id.icon, getLauncherIconId(context))
                remoteViews.setTextViewText(R.id.appName, noticeData.appName)
                if (hasValue) {
                    remoteViews.setTextViewText(R.id.time, noticeData.time)
                    remoteViews.setTextViewText(R.id.glucose, noticeData.glucose)
                    remoteViews.setTextViewText(R.id.glucoseUnit, noticeData.glucoseUnit)
                    setTrendView(remoteViews, noticeData.trend, noticeData.appName)
                } else {
                    remoteViews.setTextViewText(R.id.content, noticeData.content)
                }
            }


            return remoteViews
        }

        /**
         * Builds the heads-up view for the small style, using a heads-up-specific layout when a
         * reading exists and the small content layout otherwise. Any exception is logged and null
         * is returned, and the caller then sets no custom heads-up view at all.
         */
        private fun createCompactRemoteViews(context: Context?, noticeData: CgmNoticeData): RemoteViews? {
            try {
                val hasValue = !noticeData.time.isNullOrEmpty() && !noticeData.glucose.isNullOrEmpty()

                val remoteViewResId = if (hasValue) {
                    R.layout.cgm_foreground_small_value_headsup
                } else {
                    R.layout.cgm_foreground_small_content
                }

                val remoteViews = RemoteViews(context?.packageName, remoteViewResId)
                if (hasValue) {
                    remoteViews.setTextViewText(R.id.time, noticeData.time)
                    remoteViews.setTextViewText(R.id.glucose, noticeData.glucose)
                    remoteViews.setTextViewText(R.id.glucoseUnit, noticeData.glucoseUnit)
                    setTrendView(remoteViews, noticeData.trend, noticeData.appName)
                } else {
                    remoteViews.setTextViewText(R.id.content, noticeData.content)
                }

                return remoteViews
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return null

        }

        /**
         * Settings shared by every kind of data: a tap opens the launcher activity, sound,
         * vibration, lights and defaults are cleared, and onlyAlertOnce keeps reposts under the
         * same id from alerting again. SystemNoticeData gets the standard title and text.
         * CgmNoticeData gets custom views. A bare NoticeData gets neither, leaving only the small
         * icon.
         */
        private fun createBuilder(context: Context, noticeData: NoticeData): NotificationCompat.Builder {
            val b = NotificationCompat.Builder(context, channelId)
            b.setSmallIcon(getLauncherIconId(context))
            b.setContentIntent(createContentIntent(context, notifyId))
            b.setSound(null)
            b.setVibrate(null)
            b.setLights(0, 0, 0)
            b.setDefaults(0)
            b.setOnlyAlertOnce(true)
            b.setOngoing(true)
            // Before Android 8.0 there is no channel importance, so this priority is what asks for
            // heads-up display there.
            b.priority = NotificationCompat.PRIORITY_HIGH
            if (noticeData is SystemNoticeData) {
                b.setContentTitle(noticeData.title)
                b.setContentText(noticeData.content)
            } else if (noticeData is CgmNoticeData) {
                // Repeats the small-layout condition from createRemoteViews, so a separate compact
                // view is built only when the main view is small. In every other case the main
                // view also serves as the heads-up view.
                val isHeadsUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && noticeData.viewSupport != 1
                val remoteViews = createRemoteViews(context, noticeData)
                b.setCustomContentView(remoteViews)
                b.setCustomBigContentView(remoteViews)
                b.setContent(remoteViews)

                val compactRemoteViews = if (isHeadsUp) createCompactRemoteViews(context, noticeData) else remoteViews
                if (compactRemoteViews != null) {
                    b.setCustomHeadsUpContentView(compactRemoteViews)
                }
            }

            return b
        }

        /**
         * Only Android 13 (TIRAMISU) and later have a runtime POST_NOTIFICATIONS grant to check;
         * earlier versions always answer true.
         */
        private fun canPostNotifications(context: Context): Boolean {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    return false;
                }
            }
            return true
        }

        /**
         * Returns the manager even below Android 8.0 or after a failed creation, so callers can
         * still post. Calling createNotificationChannel again with an existing id does not reset
         * the importance or other settings the user has changed.
         */
        private fun createChannel(context: Context): NotificationManager {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            try {
                // 在Android 8.0及以上版本，您需要创建一个通知通道
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return nm
                val n: NotificationChannel = NotificationChannel(
                    channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH
                )
                // Public visibility lets the full notification content appear on the lock screen.
                n.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                nm.createNotificationChannel(n)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return nm
        }

        /**
         * Looks up the mipmap named ic_launcher in the app's own package by name; getIdentifier
         * yields 0 when no such resource exists.
         */
        private fun getLauncherIconId(context: Context): Int {
            return context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName);
        }

        /**
         * Uses notifyId as the request code, which keeps this PendingIntent apart from ones
         * created with other request codes. Any exception is logged and null is returned, so the
         * notification is then built without a tap action.
         */
        private fun createContentIntent(context: Context, requestCode: Int): PendingIntent? {
            var pendingIntent: PendingIntent? = null
            try {
                val packageManager = context.packageManager
                val launchIntent = packageManager.getLaunchIntentForPackage(context.packageName)
                // FLAG_IMMUTABLE only exists from Android 6.0, so older versions fall back to
                // FLAG_UPDATE_CURRENT.
                val flags =if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
                pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    launchIntent,
                    flags
                )
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return pendingIntent
        }

        /**
         * For each known trend key, every arrow view is set explicitly: exactly one is made
         * visible and the others are hidden, so nothing depends on the layout's own initial
         * visibility. For "upLarge" and "downLarge" the drawable is also swapped when appName
         * contains either of two fixed brand strings. "none" hides all seven arrows.
         */
        private fun setTrendView(remoteViews: RemoteViews, trend: String?, appName: String?) {
            Log.d(TAG, "trend: $trend")
            try {
                when (trend) {
                    "up" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE);
                    }
                    "upLarge" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE);

                        // The choice rests only on the display name, so the same data under a
                        // different appName shows the default large arrow.
                        if (appName != null && (appName.contains("欧态") || appName.contains("Ottai"))) {
                            remoteViews.setImageViewResource(R.id.trend_up_large, R.drawable.up_large_ottai)
                        } else {
                            remoteViews.setImageViewResource(R.id.trend_up_large, R.drawable.up_large);
                        }
                    }
                    "upLittle" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE);
                    }
                    "downLittle" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE);
                    }
                    "down" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.VISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE);
                    }
                    "downLarge" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.VISIBLE);

                        if (appName != null && (appName.contains("欧态") || appName.contains("Ottai"))) {
                            remoteViews.setImageViewResource(R.id.trend_down_large, R.drawable.down_large_ottai)
                        } else {
                            remoteViews.setImageViewResource(R.id.trend_down_large, R.drawable.down_large)
                        }
                    }
                    "normal" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE);
                    }
                    "none" -> {
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);

                        remoteViews.setViewVisibility(R.id.trend_up_large, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_large, View.INVISIBLE);
                    }
                    else -> {
                        // An unknown or null trend hides the five small and normal arrows and does
                        // not touch the two large ones.
                        remoteViews.setViewVisibility(R.id.trend_up, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_up_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_normal, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down_little, View.INVISIBLE);
                        remoteViews.setViewVisibility(R.id.trend_down, View.INVISIBLE);
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
        }

        /**
         * runtimeType picks the result type: "system" (also used when nothing was saved), "cgm",
         * or any other value, which yields a bare NoticeData and leaves the companion ids
         * untouched. For the two known types, loading also overwrites the companion fields, so the
         * next build, post and cancel use the stored ids.
         */
        private fun loadNoticeData(context: Context): NoticeData {
            val sp = context.getSharedPreferences("alarmService", Context.MODE_PRIVATE)
            val runtimeType = sp.getString("alarmServiceRuntimeType", "system") ?: "system"
            val noticeData: NoticeData = if (runtimeType == "system") {
                val notifyId = sp.getInt("alarmServiceNotifyId", 8583)
                val ch_id = sp.getString("alarmServiceChannelId", "") ?: ""
                val ch_name = sp.getString("alarmServiceChannelName", "") ?: ""
                val title = sp.getString("alarmServiceTitle", "") ?: ""
                val content = sp.getString("alarmServiceContent", "") ?: ""

                // Assigns the companion property; the local of the same name would shadow it
                // without the explicit receiver.
                this.notifyId = notifyId;
                if (ch_id.isNotEmpty()) {
                    channelId = ch_id;
                }
                if (ch_name.isNotEmpty()) {
                    channelName = ch_name;
                }
                SystemNoticeData(notifyId, ch_id, ch_name, title, content);
            } else if (runtimeType == "cgm") {
                val notifyId = sp.getInt("alarmServiceNotifyId", 8583)
                val ch_id = sp.getString("alarmServiceChannelId", "") ?: ""
                val ch_name = sp.getString("alarmServiceChannelName", "") ?: ""

                var appName = sp.getString("alarmServiceAppName", "") ?: ""
                // time, glucose, unit and trend stay nullable. createRemoteViews treats null and
                // empty alike when deciding whether a reading exists.
                val date = sp.getString("alarmServiceTime", "")
                val content = sp.getString("alarmServiceContent", "") ?: ""
                val glucose = sp.getString("alarmServiceGlucose", "")
                val glucoseUnit = sp.getString("alarmServiceGlucoseUnit", "")
                val trend = sp.getString("alarmServiceGlucoseTrend", "")
                // A missing viewSupport reads as 0, which on Android 12 and later selects the
                // small layouts.
                val viewSupport = sp.getInt("alarmServiceViewSupport", 0)

                this.notifyId = notifyId;
                if (ch_id.isNotEmpty()) {
                    channelId = ch_id;
                }
                if (ch_name.isNotEmpty()) {
                    channelName = ch_name;
                }
                CgmNoticeData(notifyId, ch_id, ch_name, appName, date, content, glucose, glucoseUnit, trend, viewSupport)
            } else {
                NoticeData()
            }
            // Records the stored value on every result, including the fallback object.
            noticeData.runtimeType = runtimeType;
            return noticeData
        }

        /**
         * Like most channel helpers here, it replies true once the call returns and maps any
         * exception to error code "502" with the exception message.
         */
        fun openAppSettings(context: Context?, result: MethodChannel.Result) {
            try {
                Utils.openAppSettings(context)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Settings.canDrawOverlays exists only from Android 6.0, so below that the reply stays
         * false.
         */
        fun canDrawOverlays(context: Context?, result: MethodChannel.Result) {
            try {
                // To check if you have permission to 'Draw Over Other Apps', use this.
                var canDraw = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canDraw = Settings.canDrawOverlays(context)
                }

                result.success(canDraw)

            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Matches running services by class name. From Android 8.0, getRunningServices lists only
         * the caller's own services, which still includes this one. With a null context the cast
         * throws, and the exception is caught, so the answer is false.
         */
        fun isServiceRunning(context: Context?): Boolean {
            var isServiceRunning = false
            try {
                val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (CGMForegroundService::class.java.name == service.service.className) {
                        isServiceRunning = true
                        break
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return isServiceRunning
        }

        /**
         * Returns early when the Android 13+ notification grant is missing, so the service never
         * starts without being able to show its notification. From Android 8.0,
         * startForegroundService obliges the service to call startForeground promptly, which
         * onStartCommand does on its first delivery. A null context fails at context!!, and that
         * is only logged.
         */
        fun startNoticeService(context: Context?) {
            try {

                if (!canPostNotifications(context!!)) {
                    Log.e(TAG, "missing permission: POST_NOTIFICATION")
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(Intent(context, CGMForegroundService::class.java))
                } else {
                    context.startService(Intent(context, CGMForegroundService::class.java))
                }
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }

        }

        /**
         * Stops by explicit intent; with a null context nothing happens.
         */
        fun stopNoticeService(context: Context?) {
            context?.stopService(Intent(context, CGMForegroundService::class.java))
        }

        /**
         * Posts or replaces the notification under the current notifyId without going through the
         * service. Loading runs before createChannel, so the channel created is the one whose id
         * was just loaded.
         */
        fun showNotification(context: Context?) {

            if (context == null) {
                return;
            }

            if (!canPostNotifications(context)) {
                Log.e(TAG, "missing permission: POST_NOTIFICATION")
                return;
            }

            val data = loadNoticeData(context)
            val nb = createBuilder(context, data)
            val nm = createChannel(context)
            nm.notify(notifyId, nb.build())
        }

        /**
         * Writes every argument through one editor. apply updates the in-memory preferences at
         * once and persists in the background, so a loadNoticeData right after it in the same
         * process sees the new values. notifyId falls back to 8583 and viewSupport to 0. A missing
         * string argument is passed as null, which removes that key, and loadNoticeData then reads
         * its default. With a null context nothing is saved.
         */
        fun saveNoticeArguments(context: Context?, call: MethodCall) {

            // args
            val runtimeType = call.argument<String>("runtimeType")
            val notifyId = call.argument<Int>("notifyId") ?: 8583
            val channelId = call.argument<String>("channelId")
            val channelName = call.argument<String>("channelName")
            // args-cgm
            val appName = call.argument<String>("appName")
            val time = call.argument<String>("formattedTimestamp")
            // args-system
            val title = call.argument<String>("title")
            // args-common
            val content = call.argument<String>("content")
            // args
            val glucose = call.argument<String>("glucose")
            val glucoseUnit = call.argument<String>("glucoseUnit")
            val trend = call.argument<String>("trend")
            // args-android
            val viewSupport = call.argument<Int>("viewSupport") ?: 0


            // save
            context?.getSharedPreferences("alarmService", Context.MODE_PRIVATE)?.edit()
                ?.putString("alarmServiceRuntimeType", runtimeType)
                ?.putInt("alarmServiceNotifyId", notifyId)
                ?.putString("alarmServiceChannelId", channelId)
                ?.putString("alarmServiceChannelName", channelName)
                // 'cgm'
                ?.putString("alarmServiceAppName", appName)
                ?.putString("alarmServiceTime", time)
                // 'system'
                ?.putString("alarmServiceTitle", title)
                // common
                ?.putString("alarmServiceContent", content)
                ?.putString("alarmServiceGlucose", glucose)
                ?.putString("alarmServiceGlucoseUnit", glucoseUnit)
                ?.putString("alarmServiceGlucoseTrend", trend)
                ?.putInt("alarmServiceViewSupport", viewSupport)
                ?.apply()
        }

        /**
         * Replies true as soon as the request has been issued, before the user answers any prompt.
         */
        fun requestPermissions(activity: Activity?, result: MethodChannel.Result) {
            try {
                Utils.requestPermissions(activity)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Annotated for Android 9 (P) and later, so callers must check the version before invoking
         * it.
         */
        @RequiresApi(api = Build.VERSION_CODES.P)
        fun isPowerSaveMode(context: Context, result: MethodChannel.Result) {
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(powerManager.isPowerSaveMode)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Replies with a two-entry map keyed "totoal" and "remainder", spelled exactly as the
         * receiving side must read them.
         */
        fun sendTotalAndRemainder(result: MethodChannel.Result) {
            try {
                result.success(
                    mapOf(
                        "totoal" to Utils.getTotal(),
                        "remainder" to Utils.getRemainder()
                    )
                )
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Unlike the other helpers, a failure is answered as a success carrying an empty string
         * rather than as an error.
         */
        fun sendVersion(result: MethodChannel.Result) {
            try {
                result.success(Utils.getVersion())
            } catch (e: Exception) {
                result.success("")
            }
        }

        /**
         * The reply is true as soon as the settings screen is launched or found unnecessary; it
         * does not wait for the user's choice.
         */
        fun requestOverlayPermission(context: Context?, activity: Activity, result: MethodChannel.Result) {
            try {

                // The settings screen opens only when the permission is missing. Below Android 6
                // overlays need no grant and there is no such screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
                    val uri = Uri.parse("package:" + context!!.packageName)
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri))
                }
                result.success(true)

            } catch (e: Exception) {
                result.error("502", e.message, null)    
            }
        }

        /**
         * Replies true once JumpUtil returns; any exception becomes error "502".
         */
        fun goToVivoPermissionSettings(context: Context, result: MethodChannel.Result) {
            try {
                JumpUtil.openVivoPermissionSettings(context)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }

        /**
         * Delegates to JumpUtil and replies like the other helpers: true once the call returns, or
         * error "502" on any exception.
         */
        fun goToBatterySaverSettings(context: Context, result: MethodChannel.Result) {
            try {
                JumpUtil.jumpToManufacturerSettings(context)
                result.success(true)
            } catch (e: Exception) {
                result.error("502", e.message, null)
            }
        }
    }
}
