// Stand-in for Flutter's FlutterView: the view the engine draws into, with its messenger and text input plugin.
package embedding

import android.content.Context
import android.widget.FrameLayout
import io.flutter.plugin.editing.TextInputPlugin
import messaging.Messenger

class FlutterHostView(context: Context, private val messenger: Messenger) : FrameLayout(context) {
    val textInputPlugin = TextInputPlugin()

    fun getBinaryMessenger(): Messenger = messenger
}
