/*
 * Routes Flutter calls arriving on the feature method channel to device helpers, a foreground
 * notification service and local PDF, ABI and deep-link code, and forwards screen on/off state to
 * Dart over a separate event channel. The engine must attach first: that stores the application
 * context, and the activity attach that follows builds the feature helper and the screen watcher
 * from it. Before an activity is attached those two fields are null. Guarded branches then reply
 * false or an empty string, and some reply nothing. Each handled call answers through the `Result`
 * it receives, either directly or by passing it to a helper that answers.
 */
package com.ralriro.platform_native_feature

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log

import com.ralriro.platform_native_feature.service.CGMForegroundService

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import platform.nativefeature.GlucoseBroadcaster
import platform.nativefeature.PlatformNativeFeatures
import platform.nativefeature.ScreenStateManager
import platform.nativefeature.PositionProvider

/**
 * 插件入口：方法调用与屏幕事件的统一分发。
 */
class PlatformNativeFeaturePlugin :
    FlutterPlugin,
    MethodCallHandler,
    EventChannel.StreamHandler,
    ActivityAware {

    /**
     * Created in onAttachedToEngine; onDetachedFromEngine dereferences it, so the engine callbacks
     * must keep that order.
     */
    lateinit var methodChannelBridge: MethodChannel
    lateinit var screenEventsChannel: EventChannel

    /**
     * Set on activity attach and replaced on config-change reattach; it is not cleared when the
     * activity detaches.
     */
    var hostActivity: Activity? = null
    var applicationContext: Context? = null
    /**
     * Exists only while an activity has been attached; branches that use it with `?.let { } ?:
     * result.success(false)` reply false when it is null.
     */
    var platformFeatures: PlatformNativeFeatures? = null
    /**
     * Built from the application context, so it can only be non-null after onAttachedToActivity.
     */
    var screenWatcher: ScreenStateManager? = null

    val logTag = "PlatformNativeFeaturePlugin"

    /**
     * The context is captured before any channel is registered, so a call that arrives right after
     * registration already sees a non-null context.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext

        // 屏幕监听通道
        screenEventsChannel = EventChannel(
            binding.binaryMessenger,
            "platform_native_feature:screen"
        ).also { channel ->
            channel.setStreamHandler(this)
        }

        // 业务方法通道
        methodChannelBridge = MethodChannel(
            binding.binaryMessenger,
            "platform_native_feature:feature"
        ).also { channel ->
            channel.setMethodCallHandler(this)
        }
    }

    /**
     * Unhooks both channels so the engine stops routing to this instance; the context and helper
     * fields keep their values.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        screenEventsChannel.setStreamHandler(null)
        methodChannelBridge.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        hostActivity = binding.activity
        hostActivity?.let { activity ->
            platformFeatures = PlatformNativeFeatures(activity)
        }
        // Uses the context stored at engine attach, so it depends on onAttachedToEngine having run
        // first.
        screenWatcher = ScreenStateManager(applicationContext)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // The recreated activity takes the old one's place; platformFeatures keeps its wake lock.
        hostActivity = binding.activity
        platformFeatures?.activity = binding.activity
    }

    /**
     * Besides stopping the screen listener, this stops the foreground notification service, so the
     * service does not outlive the host activity's link to the plugin.
     */
    override fun onDetachedFromActivity() {
        screenWatcher?.stopListening()
        // 宿主与插件分离时，停止前台服务
        CGMForegroundService.stopNoticeService(applicationContext)
    }

    /**
     * Nothing is torn down here, because onReattachedToActivityForConfigChanges swaps the activity
     * into the existing helper.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    /**
     * If Dart subscribes before an activity is attached, the watcher is null and the stream stays
     * silent.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        screenWatcher?.startListening(events)
    }

    override fun onCancel(arguments: Any?) {
        // 当前无需处理取消事件
    }

    /**
     * Dispatches on the method name. Each helper that receives `result` is responsible for
     * replying. Unknown names get notImplemented so the Dart side sees a missing-method error.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${android.os.Build.VERSION.RELEASE}")
            }

            "updateForeground" -> {
                // Stores the call's arguments and then refreshes the notification without starting
                // the service; "startForeground" below stores them in the same way before starting
                // the service.
                CGMForegroundService.saveNoticeArguments(applicationContext, call)
                CGMForegroundService.showNotification(applicationContext)
                result.success(null)
            }

            "startForeground" -> {
                CGMForegroundService.saveNoticeArguments(applicationContext, call)
                CGMForegroundService.startNoticeService(applicationContext)
                result.success(null)
            }

            "stopForeground" -> {
                CGMForegroundService.stopNoticeService(applicationContext)
                result.success(null)
            }

            "isForegroundWorking" -> {
                result.success(CGMForegroundService.isServiceRunning(applicationContext))
            }

            "clearLocalStorage" -> {
                // Replies true right after the clear call and does not report its outcome.
                SystemUtil.clearWebStorage()
                result.success(true)
            }

            "requestAddWhiteList" -> {
                platformFeatures?.let { features ->
                    features.requestIgnoreBatteryOptimization()
                    result.success(true)
                } ?: result.success(false)
            }

            "isInWhiteList" -> {
                platformFeatures?.isBatteryOptimizationIgnored(result)
            }

            "openWhiteList" -> {
                platformFeatures?.let { features ->
                    features.openBatteryOptimizationSettings()
                    result.success(true)
                } ?: result.success(false)
            }

            "currentScreenStatus" -> {
                screenWatcher?.isScreenOff(result)
            }

            "wakeLockAcquire" -> {
                // The argument is read as any Number, since Flutter's standard codec sends small
                // Dart ints as Integer and larger ones as Long; an absent timeout passes null
                // through.
                val timeout = call.argument<Number?>("timeout")?.toLong()
                platformFeatures?.acquireWakeLock(result, timeout) ?: result.success(false)
            }

            "wakeLockRelease" -> {
                platformFeatures?.releaseWakeLock(result) ?: result.success(false)
            }

            "makeScreenBright" -> {
                // Falls back to 5000 milliseconds when the argument is absent.
                val duration = call.argument<Int>("millisecond") ?: 5000
                platformFeatures?.let { features ->
                    features.acquireScreenBright(duration.toLong())
                    result.success(true)
                } ?: result.success(false)
            }

            "checkVPN" -> {
                applicationContext?.let { ctx ->
                    result.success(SystemUtil.isVpnActive(ctx))
                } ?: result.success(false)
            }

            "getCpuInfo" -> {
                result.success(SystemUtil.getHardwareName())
            }

            "getDeviceScreenSize" -> {
                result.success(DeviceInfo().getScreenInfo(applicationContext, hostActivity))
            }

            "hasFloatingPermission" -> {
                CGMForegroundService.canDrawOverlays(applicationContext, result)
            }

            "jumpToFloatingSetting" -> {
                hostActivity?.let { activity ->
                    CGMForegroundService.requestOverlayPermission(applicationContext, activity, result)
                } ?: result.success(false)
            }

            "hwSystemManager" -> {
                // Replies come only from the helper, so this branch depends on an attached
                // activity to answer.
                hostActivity?.let { activity ->
                    CGMForegroundService.requestPermissions(activity, result)
                }
            }

            "startToAutoStartSetting" -> {
                applicationContext?.let { context ->
                    CGMForegroundService.openAppSettings(context, result)
                }
            }

            "ispowerSavingMode" -> {
                // Like the neighbouring settings branches, this replies only when the application
                // context is present.
                applicationContext?.let { context ->
                    CGMForegroundService.isPowerSaveMode(context, result)
                }
            }

            "getPhoneStorageSpace" -> {
                CGMForegroundService.sendTotalAndRemainder(result)
            }

            "getHarmonyVersion" -> {
                CGMForegroundService.sendVersion(result)
            }

            "goToBatterySaverSettings" -> {
                applicationContext?.let { context ->
                    CGMForegroundService.goToBatterySaverSettings(context, result)
                }
            }

            "goToVivoPermissionSettings" -> {
                applicationContext?.let { context ->
                    CGMForegroundService.goToVivoPermissionSettings(context, result)
                }
            }

            "pushAppToDesktop" -> {
                platformFeatures?.goToHomeScreen(result)
            }

            "getPosition" -> {
                result.success(PositionProvider.getPosition(applicationContext))
            }

            "savePdf" -> {
                // Without a "fileName" argument the file is saved as "default.pdf", and without
                // "dirName" it goes into the fixed folder name below.
                val fileName = call.argument<String>("fileName") ?: "default.pdf"
                val bytes = call.argument<ByteArray>("bytes")
                val dirName = call.argument<String>("dirName") ?: "Nuvexa"
                // Missing bytes produce an "INVALID" error rather than a false result, so Dart can
                // tell bad input apart from a failed write.
                bytes?.let { data ->
                    result.success(savePdf(applicationContext!!, fileName, dirName, data))
                } ?: result.error("INVALID", "字节数组为空", null)
            }

            "install" -> {
                val applicationId = call.argument<String>("applicationId")
                val filePath = call.argument<String>("filePath")
                platformFeatures?.installApk(applicationId, filePath, result)
            }

            "broadcastGlucoseToAAPSAndXDrip" -> {
                GlucoseBroadcaster().broadcastToAapsAndXdrip(applicationContext, call)
                result.success(null)
            }

            "broadcastGlucoseToPartner" -> {
                GlucoseBroadcaster().broadcastToPartner(applicationContext, call)
                result.success(null)
            }

            "officialCheckIsWatch" -> {
                result.success(DeviceInfo().isWatch(applicationContext))
            }

            "getUniqueDeviceID" -> {
                result.success(DeviceInfo().getUniqueDeviceId(applicationContext))
            }

            "isSupporting64BitAbi" -> {
                replyAbiSupport(result)
            }

            "isSupportNFC" -> {
                platformFeatures?.hasNfcFeature(result)
            }

            "launchAppStoreDetail" -> {
                // Absent arguments become empty strings before they reach JumpUtil.openUri.
                val storeUri = call.argument<String>("storeUri") ?: ""
                val marketPackage = call.argument<String>("marketPkg") ?: ""
                applicationContext?.let { ctx ->
                    result.success(JumpUtil.openUri(ctx, storeUri, marketPackage))
                } ?: result.success(false)
            }

            "toHuaweiSyncData" -> {
                // Replies "" without an activity; otherwise syncToHuaweiHealth replies "200" or
                // "400".
                hostActivity?.let { activity ->
                    syncToHuaweiHealth(activity, call, result)
                } ?: result.success("")
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Any exception from the ABI check is turned into an error with code "502" and the exception
     * message.
     */
    fun replyAbiSupport(result: Result) {
        try {
            result.success(has64BitAbi())
        } catch (error: Exception) {
            result.error("502", error.message, null)
        }
    }

    /**
     * On API 29 (Q) and above the file goes through MediaStore; older versions write straight into
     * the public Downloads directory.
     */
    fun savePdf(
        context: Context,
        fileName: String,
        dirName: String,
        pdfBytes: ByteArray
    ): Boolean {
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            savePdfToMediaStore(context, fileName, dirName, pdfBytes)
        } else {
            savePdfToDownloads(context, fileName, dirName, pdfBytes)
        }
    }

    /**
     * Writes to Downloads/dirName/fileName and overwrites a file of the same name. Any exception,
     * including a failed open because the folder could not be made, is logged and returned as
     * false.
     */
    fun savePdfToDownloads(
        context: Context,
        fileName: String,
        dirName: String,
        pdfBytes: ByteArray
    ): Boolean =
        try {
            val downloadsDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val targetDir = File(downloadsDir, dirName)
            // The result of mkdirs is not checked; a failure shows up as an exception when the
            // file is opened.
            if (!targetDir.exists()) targetDir.mkdirs()

            val pdfFile = File(targetDir, fileName)
            pdfFile.outputStream().use { outputStream ->
                outputStream.write(pdfBytes)
                outputStream.flush()
            }

            // The scan runs asynchronously with no callback, so true is returned before the file
            // is indexed.
            MediaScannerConnection.scanFile(context, arrayOf(pdfFile.absolutePath), null, null)
            true
        } catch (e: Exception) {
            Log.e("savePdfLegacy", "失败: ${e.message}")
            false
        }

    /**
     * Inserts a Downloads row flagged IS_PENDING = 1, writes the bytes, then clears the flag.
     * While the flag is set, other apps do not see a half-written file. Exceptions are logged and
     * return false.
     */
    fun savePdfToMediaStore(
        context: Context,
        fileName: String,
        dirName: String,
        pdfBytes: ByteArray
    ): Boolean = try {
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
            // RELATIVE_PATH places the item in a subfolder of the shared Download collection;
            // MediaStore creates that folder as needed.
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/$dirName")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }

        val contentResolver = context.contentResolver
        val downloadsUri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // A null insert result, for example when the provider rejects the values, ends the method
        // with false before anything is written.
        val itemUri = contentResolver.insert(downloadsUri, contentValues) ?: return false

        contentResolver.openOutputStream(itemUri)?.use { outputStream ->
            outputStream.write(pdfBytes)
            outputStream.flush()
        }

        // Clearing first makes the update below change only IS_PENDING and leaves the name, type
        // and path as inserted.
        contentValues.clear()
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
        contentResolver.update(itemUri, contentValues, null, null)
        true
    } catch (e: Exception) {
        Log.e("savePdfLegacy", "失败: ${e.message}")
        false
    }

    /**
     * Builds a view intent for the health app's sync route. The query carries a color, the raw
     * appId, the URI-encoded redirect scheme and an encoded HMAC signature. The reply is "200"
     * once the activity starts and "400" when no app handles the URI.
     */
    fun syncToHuaweiHealth(
        activity: Activity,
        call: MethodCall,
        result: Result
    ) {
        val appId = call.argument<String?>("appId") ?: ""
        val scheme = call.argument<String?>("scheme") ?: ""
        val schemeSecret = call.argument<String?>("schemeSecret") ?: ""

        // Stays 0 when the target package is not installed, since NameNotFoundException is
        // swallowed; the value is only logged.
        var versionCode = 0L
        try {
            val pm = activity.packageManager
            val packageInfo = pm.getPackageInfo("com.huawei.health", PackageManager.GET_META_DATA)
            // longVersionCode exists from API 28 (P); earlier versions fall back to the deprecated
            // Int field.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                versionCode = packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                versionCode = packageInfo.versionCode.toLong()
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }

        Log.i(JumpUtil.getTag(), "find the app, version is : $versionCode")

        // parseColor returns a packed ARGB Int, and that integer goes into the query as a decimal
        // number.
        var parseColor = 0
        try {
            parseColor = Color.parseColor("#FF3B78FF")
        } catch (iae: IllegalArgumentException) {
            result.success("")
        }

        // Both values are URI-encoded because a scheme URL holds ':' and '/', and Base64 output
        // can hold '+', '/' and '=', which would otherwise split or alter the query.
        val encodeSchemeUrl = Uri.encode(scheme)
        val encodeSignature = Uri.encode(signHmacSha256(appId, schemeSecret))
        val jumpIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(
                "huaweischeme://healthapp/router/sync?" +
                    "extraColor=$parseColor" +
                    "&appId=$appId" +
                    "&redirectUrl=$encodeSchemeUrl" +
                    "&signature=$encodeSignature"
            )
        )
        jumpIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK

        try {
            activity.startActivity(jumpIntent)
            result.success("200")
        } catch (e: ActivityNotFoundException) {
            result.success("400")
        }
    }

    /**
     * Signs the string appId + "_" + schemeSecret with HMAC-SHA256, using the Base64-decoded
     * secret as the key. For appId "a" and secret "s" the signed message is "a_s". The MAC is
     * returned as Base64 with NO_WRAP so it has no line breaks. The listed checked exceptions
     * return "".
     */
    fun signHmacSha256(appId: String, schemeSecret: String): String {
        val data = "${appId}_${schemeSecret}"
        val key = Base64.decode(schemeSecret, Base64.DEFAULT)
        try {
            val signingKey = SecretKeySpec(key, "HmacSHA256")
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(signingKey)
            // The message is encoded as UTF-8 bytes so that non-ASCII app ids sign the same way on
            // every device.
            return Base64.encodeToString(
                mac.doFinal(data.toByteArray(Charset.forName("utf-8"))),
                Base64.NO_WRAP
            )
        } catch (e: NoSuchAlgorithmException) {
            return ""
        } catch (e: InvalidKeyException) {
            return ""
        } catch (e: UnsupportedEncodingException) {
            return ""
        }
    }

    /**
     * True if any supported ABI name contains "v8a" or "64". For example, "arm64-v8a" or "x86_64"
     * match, while a list of only "armeabi-v7a" and "x86" gives false.
     */
    fun has64BitAbi(): Boolean {
        return android.os.Build.SUPPORTED_ABIS.any { abi ->
            abi.contains("v8a") || abi.contains("64")
        }
    }

}
