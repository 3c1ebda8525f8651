// Stand-in for Flutter's FlutterActivity: creates the engine and lets the app configure it.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

abstract class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /** Where the app registers its plugins on the new engine. */
    abstract fun configureFlutterEngine(flutterEngine: FlutterEngine)
}
