// Stand-in for Flutter's FlutterActivity: makes an engine, has the registrant add plugins, attaches them,
// hands on activity results and detaches them when destroyed.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugins.GeneratedPluginRegistrant

open class FlutterActivity : Activity() {
  lateinit var flutterEngine: FlutterEngine
  private val activityBinding = ActivityPluginBinding(this)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine()
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    // In Flutter, adding a plugin to the engine attaches it at once. This stub attaches plugins
    // only after the registrant has added all of them.
    for (plugin in flutterEngine.plugins) {
      plugin.onAttachedToEngine(FlutterPluginBinding(applicationContext, flutterEngine.dartExecutor))
      (plugin as? ActivityAware)?.onAttachedToActivity(activityBinding)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    activityBinding.resultListeners.forEach { it(requestCode, resultCode, data) }
  }

  override fun onDestroy() {
    for (plugin in flutterEngine.plugins) {
      (plugin as? ActivityAware)?.onDetachedFromActivity()
      plugin.onDetachedFromEngine(FlutterPluginBinding(applicationContext, flutterEngine.dartExecutor))
    }
    super.onDestroy()
  }
}
