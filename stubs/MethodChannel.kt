// Stand-in for Flutter's method channels: the messenger maps each channel's name to its handler.
package io.flutter.plugin.common

typealias BinaryMessenger = HashMap<String, MethodChannel.MethodCallHandler>

class MethodCall(val method: String, private val arguments: Map<*, *>) {
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String) = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.remove(name) else messenger[name] = handler
  }
}
