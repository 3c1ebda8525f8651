// Stand-in for Flutter's FlutterLoader: whether the engine is initialised, its JNI and its worker pool.
package loader

import io.flutter.embedding.engine.FlutterJNI
import java.util.concurrent.ExecutorService

class EngineLoader {
    var initialized: Boolean = false
    var jni: FlutterJNI? = null
    var executor: ExecutorService? = null
}
