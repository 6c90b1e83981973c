/*
 * Connects the Flutter method channel "foundation_android_channel" to Android services: the
 * platform version, APK installation, removable-storage lookups, the system settings screens and
 * the active network's signal strength. onMethodCall picks a branch by method name, and most
 * branches answer their Result straight away. installApk is the exception: its Result is kept in
 * installResult and completed only when the installer's activity result comes back through the
 * listener registered on activity attach. The application context is set when the engine attaches
 * and the activity when an activity attaches, so the settings and install calls need both steps to
 * have happened.
 */
package com.velretia.rjy.tv.foundation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.Settings
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/** Foundation Android Method Call Channel Plugin */
class FoundationPlugin: FlutterPlugin,
  MethodCallHandler, ActivityAware {
  private lateinit var channel: MethodChannel
  private lateinit var context: Context
  private lateinit var activity: Activity
  /**
   * Pending reply for the current install call, completed later by handleInstallResult rather than
   * inside onMethodCall.
   */
  private lateinit var installResult: Result
  /**
   * Request code that tags the install activity, so the result listener can tell its result apart
   * from others.
   */
  private val installCode = 1000
  private val tagName = "FoundationPlugin"

  override fun onAttachedToEngine(
    @NonNull flutterPluginBinding: FlutterPluginBinding
  ) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "foundation_android_channel")
    channel.setMethodCallHandler(this)
    this.context = flutterPluginBinding.applicationContext

    Log.d(tagName, "加载插件")
  }

  override fun onMethodCall(
    @NonNull call: MethodCall,
    @NonNull result: Result
  ) {
    Log.d(tagName, "调用方法 ${call.method}")
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android " + Build.VERSION.RELEASE)
      }

      "installApk" -> {
        // The Result is kept rather than answered here, because the outcome is only known after
        // the installer activity returns.
        this.installResult = result
        val apkPath = call.argument<String>("apkPath") ?: ""
        installApk(apkPath)
      }

      "checkUSBExists" -> {
        result.success(checkUSBExists())
      }

      "getUSBFilePath" -> {
        // The path is appended to each removable volume's root, so the caller must include the
        // leading separator.
        val filePath = call.argument<String>("filePath") ?: ""
        result.success(getUSBFilePath(filePath))
      }

      "openSettings" -> {
        val intent = Intent(Settings.ACTION_SETTINGS)
        activity.startActivity(intent)
        result.success(null)
      }

      "openWifiSettings" -> {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
        activity.startActivity(intent)
        result.success(null)
      }

      "getSignalStrength" -> {
        result.success(getSignalStrength())
      }

      else -> {
        // Any method name not matched above is reported to Dart as not implemented.
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  private fun installApk(apkPath: String) {
    val intent = Intent(Intent.ACTION_VIEW)
    // The authority must match a FileProvider declared for this package under
    // "<packageName>.fileProvider", otherwise getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileProvider", File(apkPath))
    intent.setDataAndType(uri, "application/vnd.android.package-archive")
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Asks the installer to return a result code, which handleInstallResult turns into true or
    // false.
    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)

    activity.startActivityForResult(intent, installCode)
  }

  /**
   * Returns the absolute path from the first removable volume on which the file exists, or null if
   * no removable volume has it.
   */
  private fun getUSBFilePath(filePath: String): String? {
    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    val storageVolumes = storageManager.storageVolumes

    for (storageVolume in storageVolumes) {
      if (storageVolume.isRemovable) {
        // The volume's root directory is only reachable through the hidden mPath field
        val pathField =
          StorageVolume::class.java.getDeclaredField("mPath")
        pathField.isAccessible = true
        val volumeRoot = pathField.get(storageVolume) as File

        // Plain string concatenation: a root of /storage/X with filePath "/a.apk" gives
        // /storage/X/a.apk.
        val file = File(volumeRoot.absolutePath + filePath)
        if (file.exists()) {
          return file.absolutePath
        }
      }
    }

    return null
  }

  private fun checkUSBExists(): Boolean {
    val storageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager

    val storageVolumes = storageManager.storageVolumes

    for (storageVolume in storageVolumes) {
      // One removable volume is enough, whether or not anything is mounted on it.
      if (storageVolume.isRemovable) {
        return true
      }
    }

    return false
  }

  private fun getSignalStrength(): Int {
    val connectivityManager =
      context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val activeNetwork = connectivityManager.activeNetwork
    val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
    // Maps the dBm range -113..-51 onto a 0..100 percentage
    val signalStrength = (networkCapabilities?.signalStrength ?: -113) - -113
    // Multiplying by 100L keeps the math in Long and clamping catches values outside the range:
    // -80 dBm gives 33, then 3300 / 62 = 53; no capabilities gives 0.
    return (signalStrength * 100L / 62).coerceIn(0, 100).toInt()
  }

  private fun handleInstallResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    Log.i(tagName, "处理安装结果 $requestCode $resultCode $data")
    // Returning true marks the result as handled here, while other request codes return false and
    // are left for other listeners.
    if (requestCode == installCode) {
      if (resultCode == Activity.RESULT_OK) {
        installResult.success(true)
      } else {
        installResult.success(false)
      }
      return true
    }
    return false
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    // Every activity result goes through handleInstallResult, which picks out only the install
    // request code.
    binding.addActivityResultListener { requestCode, resultCode, data ->
      handleInstallResult(requestCode, resultCode, data)
    }
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Picks up the new activity after a configuration change and registers the result listener on
    // its binding.
    activity = binding.activity
    binding.addActivityResultListener { requestCode, resultCode, data ->
      handleInstallResult(requestCode, resultCode, data)
    }
  }

  override fun onDetachedFromActivity() {
  }
}
