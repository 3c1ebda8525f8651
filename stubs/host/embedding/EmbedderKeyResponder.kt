// Stand-in for the Flutter engine's embedder key responder: key data sent to Dart on "flutter/keydata".
package embedding

import android.view.KeyEvent
import messaging.DefaultMessageCodec
import messaging.Messenger

/** Dart's reply, true or false, decides; no reply counts as not handled. */
class EmbedderKeyResponder(private val messenger: Messenger) : KeyResponder {
    /** Physical key (scan code) to logical key (key code) of the keys held down. */
    @JvmField val pressed = HashMap<Long, Long>()

    override fun handleEvent(event: KeyEvent, callback: KeyResponseCallback) {
        val physical = event.scanCode.toLong()
        val logical = event.keyCode.toLong()
        val type = if (event.action == KeyEvent.ACTION_UP) "up" else if (event.repeatCount > 0) "repeat" else "down"
        if (event.action == KeyEvent.ACTION_UP) pressed.remove(physical) else pressed[physical] = logical
        val data = mapOf(
            "type" to type,
            "physicalKey" to physical,
            "logicalKey" to logical,
            "character" to if (event.unicodeChar == 0) null else String(Character.toChars(event.unicodeChar)),
            "timeStamp" to event.eventTime,
        )
        val codec = DefaultMessageCodec.INSTANCE
        messenger.send("flutter/keydata", codec.encodeMessage(data)) { reply ->
            callback.onKeyEventHandled(codec.decodeMessage(reply) == true)
        }
    }
}
