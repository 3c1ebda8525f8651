package embedding

import android.view.KeyEvent
import plugin.bridge.PluginDispatcher

/**
 * Collects the responders' answers for one event. The count comes from the key-event role up
 * front, because a responder may answer before the next one is asked.
 */
class PerEventCallback(private val dispatcher: PluginDispatcher, private val event: KeyEvent) {
    private var unanswered = (dispatcher.first as Array<*>).size
    private var handled = false

    fun onAnswer(handled: Boolean) {
        unanswered--
        this.handled = this.handled || handled
        // Only the last answer decides, and only when no responder handled the event.
        if (unanswered == 0 && !this.handled) {
            dispatcher.onUnhandled(event)
        }
    }
}
