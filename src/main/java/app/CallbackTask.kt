package app

import android.graphics.Typeface
import channels.FontCallback

/**
 * Posted to the main looper so that font callbacks arrive there. Kind 2, the only role posted,
 * hands a loaded typeface to the callback.
 */
class CallbackTask(@JvmField val kind: Int, private val callback: FontCallback, private val typeface: Typeface) : Runnable {
    override fun run() {
        callback.onFontRetrieved(typeface)
    }
}
