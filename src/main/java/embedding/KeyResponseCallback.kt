package embedding

/** One responder's answer for one event; a second answer would be counted twice, so it throws. */
class KeyResponseCallback(private val perEvent: PerEventCallback) {
    private var answered = false

    fun onKeyEventHandled(handled: Boolean) {
        check(!answered) { "A key responder must answer exactly once." }
        answered = true
        perEvent.onAnswer(handled)
    }
}
