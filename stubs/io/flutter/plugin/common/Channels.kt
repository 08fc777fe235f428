// Stand-in for the Flutter embedding's platform channels (an engine/host, not served). No codec:
// the messenger keeps each channel's handler under its name, and the Dart side (the start example,
// tests) calls it with values as they are.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, Any?>()

    /** Dart's invokeMethod: the reply comes through result. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        (handlers[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), result)

    /** Dart's listen on a broadcast stream, and its cancel. */
    fun listen(channel: String, events: EventChannel.EventSink) =
        (handlers[channel] as EventChannel.StreamHandler).onListen(null, events)

    fun cancel(channel: String) = (handlers[channel] as EventChannel.StreamHandler).onCancel(null)
}

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.handlers.set(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) = messenger.handlers.set(name, handler)

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }
}
