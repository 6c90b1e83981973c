// Stand-in for Flutter's FlutterPlugin interface and its engine binding.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
  fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
  fun onDetachedFromEngine(binding: FlutterPluginBinding)
}
