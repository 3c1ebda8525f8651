package app

import app.ble.BleOtaController
import codec.ListEncoder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import plugin.bridge.PluginDispatcher

/**
 * The app's start: registers the FOTA plugin and the preferences backend on the engine's
 * messenger.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        BleOtaController(this, flutterEngine.dartExecutor)
        PluginDispatcher(flutterEngine.dartExecutor, this, ListEncoder(0))
    }
}
