// Stand-in for the Flutter engine's KeyEventChannel: Android key events sent to Dart on "flutter/keyevent".
package channels

import android.view.KeyEvent
import embedding.KeyResponseCallback
import messaging.DefaultMessageCodec
import messaging.Messenger

class KeyEventChannel(private val messenger: Messenger) {
    /** The reply's "handled" decides; no reply counts as not handled. */
    fun sendKeyEvent(event: KeyEvent, callback: KeyResponseCallback) {
        val message = mapOf(
            "type" to if (event.action == KeyEvent.ACTION_UP) "keyup" else "keydown",
            "keymap" to "android",
            "keyCode" to event.keyCode,
            "scanCode" to event.scanCode,
            "metaState" to event.metaState,
            "codePoint" to event.unicodeChar,
        )
        val codec = DefaultMessageCodec.INSTANCE
        messenger.send("flutter/keyevent", codec.encodeMessage(message)) { reply ->
            val answer = codec.decodeMessage(reply) as Map<*, *>?
            callback.onKeyEventHandled(answer?.get("handled") == true)
        }
    }
}
