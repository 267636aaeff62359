// Stand-in for Flutter's method channels: the messenger keeps each channel's handler, and call() plays the Dart UI's side.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls [method] on [channel] as the UI does and returns the answer; throws as Dart does when it is not implemented. */
    fun call(channel: String, method: String, arguments: Map<String, Any?>? = null): Any? {
        var answer: Any? = null
        var implemented = true
        handlers.getValue(channel).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun notImplemented() { implemented = false }
        })
        if (!implemented) throw UnsupportedOperationException("not implemented: $method on $channel")
        return answer
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger?, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Flutter's Result also has error(code, message, details); this one has only success and
     * notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger!!.handlers[name] = handler
    }
}
