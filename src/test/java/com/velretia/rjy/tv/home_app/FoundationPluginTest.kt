/*
 * Robolectric tests for the plugin that MainActivity's engine serves on
 * foundation_android_channel. Each test sends a method through the `call` extension, which hands a
 * MethodCall straight to that channel's handler and keeps the reply in an Answer. `mountUsb` and
 * `setSignal` first set up the shadowed storage and connectivity services that the plugin reads.
 * `Start` makes one such call, with its inputs taken from system properties.
 */
package com.velretia.rjy.tv.home_app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.UserHandle
import android.os.storage.StorageManager
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FoundationPluginTest {
  /**
   * JUnit makes a new test instance for each test, so each test gets its own created activity and
   * engine.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  /**
   * The cache folder serves as the USB volume's folder.
   */
  private val usb = activity.cacheDir

  @Test
  fun answersPlatformVersion() {
    assertEquals("Android 15", activity.call("getPlatformVersion").value)
  }

  /**
   * Sends installApk, then feeds the installer a result through receiveResult, which reaches the
   * activity's result listeners. The answer is read after that, so it shows the reply given once
   * the result has come back.
   */
  private fun install(apk: File, resultCode: Int): String {
    val answer = activity.call("installApk", mapOf("apkPath" to apk.path))
    val started = shadowOf(activity).nextStartedActivityForResult
    shadowOf(activity).receiveResult(started.intent, resultCode, null)
    return started.run { "$requestCode ${intent.action} ${intent.data} ${intent.type} ${intent.flags} ${intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false)} ${answer.value}" }
  }

  @Test
  fun installsApkAndAnswersInstallerResult() {
    // A file in filesDir maps to the provider's files path. A file on the USB folder maps to root
    // plus its canonical path.
    val view = "1000 ${Intent.ACTION_VIEW} content://com.velretia.rjy.tv.home_app.fileProvider"
    val type = "application/vnd.android.package-archive ${Intent.FLAG_GRANT_READ_URI_PERMISSION} true"
    // RESULT_OK gives the answer true. The true in `type` is the return-result extra.
    assertEquals("$view/files/a.apk $type true", install(File(activity.filesDir, "a.apk"), Activity.RESULT_OK))
    assertEquals("$view/root${usb.canonicalPath}/x.apk $type false", install(File(usb, "x.apk"), Activity.RESULT_CANCELED))
  }

  @Test
  fun checksUsbExists() {
    // No volume is mounted yet, so the answer is false.
    assertEquals(false, activity.call("checkUSBExists").value)
    mountUsb(usb)
    assertEquals(true, activity.call("checkUSBExists").value)
  }

  @Test
  fun findsFileOnUsb() {
    mountUsb(usb)
    val path = { activity.call("getUSBFilePath", mapOf("filePath" to "/x.apk")).value }
    // The volume is mounted but the file does not exist yet, so the answer is null.
    assertEquals(null, path())
    File(usb, "x.apk").createNewFile()
    assertEquals("${usb.absolutePath}/x.apk", path())
  }

  @Test
  fun opensSettings() {
    for ((method, action) in listOf("openSettings" to "SETTINGS", "openWifiSettings" to "WIFI_SETTINGS")) {
      // The settings methods answer null and start an activity with the matching android.settings
      // action.
      assertEquals(null, activity.call(method).value)
      assertEquals("android.settings.$action", shadowOf(activity).nextStartedActivity.action)
    }
  }

  @Test
  fun mapsSignalStrength() {
    // With no signal set up, the answer is 0.
    assertEquals(0, activity.call("getSignalStrength").value)
    // Worked pairs: -80 dBm maps to 53, -40 dBm maps to 100, and null capabilities map to 0.
    for ((dbm, percent) in listOf(-80 to 53, -40 to 100, null to 0)) {
      setSignal(dbm)
      assertEquals(percent, activity.call("getSignalStrength").value)
    }
  }

  @Test
  fun answersUnknownMethodNotImplemented() {
    assertEquals("not implemented", activity.call("reboot").value)
  }

  @Test
  fun stopsAnsweringWhenDestroyed() {
    // Once the activity is destroyed the channel gives no reply, so Answer keeps its default
    // value.
    controller.destroy()
    assertEquals("no answer", activity.call("getPlatformVersion").value)
  }
}

/** The start (see README): plays the absent hosts. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    // The usb property mounts a folder. A signal property that is not a number sets null
    // capabilities.
    System.getProperty("usb")?.let { mountUsb(File(it)) }
    System.getProperty("signal")?.let { setSignal(it.toIntOrNull()) }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // All system properties are passed as arguments, so a property such as apkPath reaches the
    // handler.
    val answer = activity.call(System.getProperty("call"), System.getProperties())
    shadowOf(activity).nextStartedActivityForResult?.run {
      println("started ${intent.action} ${intent.data} ${intent.type} for request code $requestCode")
      val ok = System.getProperty("installer") == "ok" && intent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false)
      // Only request code 1000 gets a result. It is OK only when installer=ok and the intent asks
      // for a return result.
      if (requestCode == 1000) shadowOf(activity).receiveResult(intent, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }
    println("answer: ${answer.value}")
  }
}

/**
 * Keeps the last reply. "no answer" stays until the handler replies, and success(null) sets null,
 * which tells the two cases apart.
 */
class Answer(var value: Any? = "no answer") : MethodChannel.Result {
  override fun success(result: Any?) { value = result }
  override fun notImplemented() { value = "not implemented" }
}

/** The Dart side: sends [method] on foundation_android_channel. */
fun MainActivity.call(method: String, arguments: Map<*, *> = mapOf<String, Any>()) =
  Answer().also { flutterEngine.dartExecutor["foundation_android_channel"]?.onMethodCall(MethodCall(method, arguments), it) }

fun mountUsb(folder: File) {
  // A removable, mounted volume is built over the folder.
  val volume = StorageVolumeBuilder("usb", folder, "USB", UserHandle.SYSTEM, "mounted").setIsRemovable(true).build()
  shadowOf(getApplication().getSystemService(StorageManager::class.java)).addStorageVolume(volume)
}

fun setSignal(dbm: Int?) {
  val connectivity = getApplication().getSystemService(ConnectivityManager::class.java)!!
  // A null dbm sets null capabilities for the active network.
  shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, dbm?.let { NetworkCapabilities().setSignalStrength(it) })
}
