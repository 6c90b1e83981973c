// Stand-in for Flutter's ActivityAware and its activity binding.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent

interface ActivityAware {
  fun onAttachedToActivity(binding: ActivityPluginBinding)
  fun onDetachedFromActivityForConfigChanges()
  fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
  fun onDetachedFromActivity()
}

class ActivityPluginBinding(val activity: Activity) {
  val resultListeners = ArrayList<(Int, Int, Intent?) -> Boolean>()

  /**
   * Flutter's binding can also remove listeners, but this stub only adds them.
   */
  fun addActivityResultListener(listener: (Int, Int, Intent?) -> Boolean) = resultListeners.add(listener)
}
