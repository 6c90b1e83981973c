package io.flutter.plugins

import com.velretia.rjy.tv.foundation.FoundationPlugin
import io.flutter.embedding.engine.FlutterEngine

/** Adds the app's plugins to the engine, as Flutter's tool would generate it. */
object GeneratedPluginRegistrant {
  fun registerWith(flutterEngine: FlutterEngine) {
    flutterEngine.plugins.add(FoundationPlugin())
  }
}
