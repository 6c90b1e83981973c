// Stand-in for Flutter's engine: its plugins and the Dart side's messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = BinaryMessenger()
  val plugins = ArrayList<FlutterPlugin>()
}
