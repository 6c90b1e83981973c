// Stand-in for Flutter's engine: the plugins that the registrant adds, and the Dart side's messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
  val dartExecutor = BinaryMessenger()
  val plugins = ArrayList<FlutterPlugin>()
}
