/*
 * Gives Flutter method-channel callers access to Android device features: APK installation,
 * battery-optimization status and settings screens, NFC presence, waking the screen, going to the
 * home screen, and a shared partial wake lock. Methods that take a Result answer it with a
 * boolean. Methods without a Result only start an activity or touch a wake lock. walLock creates
 * the partial wake lock once and reuses it, so acquireWakeLock and releaseWakeLock act on the same
 * object. An APK install runs through argument and permission checks and a file sync, then a 300
 * ms delayed hand-off to launchInstaller, which answers the Result.
 */
package platform.nativefeature

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.ACTION_MAIN
import android.content.Intent.CATEGORY_HOME
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.provider.Settings
import android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES
import androidx.core.content.FileProvider
import io.flutter.Log
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.FileOutputStream

class PlatformNativeFeatures(var activity: Activity) {
    private val logTag = "Platform_native_features: feature"
    /**
     * Stays null until walLock first runs, then lives as long as this object.
     */
    private var wakeLock: WakeLock? = null

    /**
     * Only the first call creates the lock; every later call returns that same instance, so held
     * state carries across calls.
     */
    private fun walLock(): WakeLock {
        if (wakeLock == null) {
            val powerManager =
                activity.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Acme:Tag"
            )
        }
        return wakeLock!!
    }


    /**
     * Answers false for an empty argument, a missing install permission, an absent file or an
     * exception from file access. On success it answers true, but only from launchInstaller after
     * the delay.
     */
    fun installApk(applicationId: String?, filePath: String?, result: Result) {
        if (applicationId.isNullOrEmpty()) {
            Log.e(logTag, "the applicationId is null or empty")
            result.success(false)
            return
        }
        if (filePath.isNullOrEmpty()) {
            Log.e(logTag, "the filePath is null or empty")
            result.success(false)
            return
        }

        Log.d(logTag, "applicationId: $applicationId, filePath: $filePath")
        // Without install permission, opens the unknown-sources screen for this package and
        // reports false; the caller has to retry after permission is granted.
        // Below Android 8 the install permission is not per app, so there is nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            val packageURI: Uri =
                Uri.parse("package:$applicationId")
            val intent = Intent(
                ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                packageURI
            )
            activity.startActivityForResult(intent, 777)
            result.success(false)
            return
        }

        try {
            val file = File(filePath)
            if (file.exists()) {
                // Append mode leaves the file's bytes unchanged; sync pushes any buffered data for
                // the file to storage before the installer reads it.
                FileOutputStream(file, true).use { outputStream ->
                    outputStream.fd.sync()
                }
                // The answer to result comes later from this main-thread callback, not before
                // installApk returns.
                Handler(Looper.getMainLooper()).postDelayed({
                    launchInstaller(
                        this,
                        applicationId,
                        file,
                        result
                    )
                }, 300)
            } else {
                Log.e(logTag, "file is not found: ${filePath}")
                result.success(false)
            }
        } catch (e: Exception) {
            Log.e(logTag, e.toString())
            result.success(false)
        }
    }


    fun isBatteryOptimizationIgnored(result: Result) {
        val powerManager =
            activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Battery optimization arrived in Android 6; before it no app is optimized.
        result.success(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || powerManager.isIgnoringBatteryOptimizations(activity.packageName))
    }

    /** 检查NFC是否可用  */
    fun hasNfcFeature(result: Result) {
        result.success(
            activity.packageManager
                .hasSystemFeature(PackageManager.FEATURE_NFC)
        )
    }

    /** 唤醒屏幕，获取唤醒锁后立即释放  */
    @SuppressLint("InvalidWakeLockTag")
    fun acquireScreenBright(timeOut: Long) {
        val powerManager =
            activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "Screen:bright"
        )
        wakeLock.acquire(timeOut)
        wakeLock.release()
    }

    /** 打开电池优化设置页面  */
    fun openBatteryOptimizationSettings() {
        val intent =
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .setFlags(FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /** 回到设备主屏幕  */
    fun goToHomeScreen(result: Result) {
        val intent = Intent()
        intent.setAction(ACTION_MAIN)
        intent.addCategory(CATEGORY_HOME)
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
        result.success(true)
    }


    fun releaseWakeLock(result: Result) {
        // The isHeld check avoids the exception that release throws for a reference-counted lock
        // that is not held. Either way the caller gets true.
        walLock().apply {
            if (isHeld) {
                release()
                Log.i(logTag, "wakeLockRelease")
            }
        }
        result.success(true)

    }

    fun requestIgnoreBatteryOptimization() {
        val intent =
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:${activity.packageName}"))
                .setFlags(FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * With a null timeout the lock stays held until releaseWakeLock. Otherwise it is released on
     * its own after timeout milliseconds.
     */
    fun acquireWakeLock(result: Result, timeout: Long?) {
        if (timeout == null) {
            walLock().acquire()
        } else {
            walLock().acquire(timeout)
        }
        Log.i(logTag, "wakeLockAcquire")
        result.success(true)
    }

    /**
     * The file is shared through a content URI under the authority "<applicationId>.provider";
     * getUriForFile throws if no FileProvider with that authority covers the file. true means only
     * that the installer was started, not that installation succeeded.
     */
    private fun launchInstaller(
        self: PlatformNativeFeatures,
        applicationId: String,
        file: File,
        result: Result
    ) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setFlags(
                FLAG_GRANT_READ_URI_PERMISSION or FLAG_ACTIVITY_NEW_TASK
            )

        // For example, applicationId "com.example.app" gives authority "com.example.app.provider".
        val uri = FileProvider.getUriForFile(
            self.activity, "${applicationId}.provider", file
        )
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        self.activity.startActivityForResult(intent, 778)
        result.success(true)
    }
}
