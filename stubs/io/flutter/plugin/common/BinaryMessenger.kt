// Stand-in for Flutter's BinaryMessenger, without a codec: it keeps each channel's handler under
// the channel's name, where the Dart side's part (a test) hands it a MethodCall and a Result.
package io.flutter.plugin.common

/**
 * Flutter's is an interface, not a class.
 */
class BinaryMessenger {
	val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
}
