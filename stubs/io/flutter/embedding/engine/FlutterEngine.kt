// Stand-in for Flutter's FlutterEngine: it only carries the messenger that method channels use.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's.
 */
class FlutterEngine {
	val dartExecutor = DartExecutor()

	class DartExecutor {
		val binaryMessenger = BinaryMessenger()
	}
}
