// Stand-in for the Flutter engine (an engine/host, not served): it runs no Dart; its messenger
// holds the channels that the activity registers.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
