// Stand-in for the Flutter engine: only its Dart executor, which is the messenger the plugins talk through.
package io.flutter.embedding.engine

import android.content.Context
import engine.DartRunner

@Suppress("UNUSED_PARAMETER")
class FlutterEngine(context: Context) {
    val dartExecutor = DartRunner()
}
