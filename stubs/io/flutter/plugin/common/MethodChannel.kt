// Stand-in for Flutter's MethodChannel: a named channel on a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {

	fun setMethodCallHandler(handler: MethodCallHandler?) {
		// Null is stored here, where Flutter unregisters the handler.
		messenger.handlers[name] = handler
	}

	interface MethodCallHandler {
		fun onMethodCall(call: MethodCall, result: Result)
	}

	interface Result {
		fun success(result: Any?)

		fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

		fun notImplemented()
	}
}
