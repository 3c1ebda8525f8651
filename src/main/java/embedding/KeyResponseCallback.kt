package embedding

/** One responder's answer for one event. */
class KeyResponseCallback(private val perEvent: PerEventCallback) {
    fun onKeyEventHandled(handled: Boolean) {
        perEvent.onAnswer(handled)
    }
}
