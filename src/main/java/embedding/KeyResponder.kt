package embedding

import android.view.KeyEvent

/** One of the key-event role's responders: it answers through the callback whether it handled the event. */
interface KeyResponder {
    fun handleEvent(event: KeyEvent, callback: KeyResponseCallback)
}
