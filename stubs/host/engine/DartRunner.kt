// Stand-in for the Flutter engine's DartExecutor: the engine's binary messenger, plus the Dart side for tests and the example.
package engine

import java.nio.ByteBuffer
import messaging.MessageHandler
import messaging.Messenger

/**
 * Delivery is synchronous on the calling thread. A channel with no handler on the other side
 * answers with a null reply, as the engine does.
 */
class DartRunner : Messenger {
    private val platformHandlers = HashMap<String, MessageHandler>()
    private val dartHandlers = HashMap<String, MessageHandler>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?) {
        deliver(dartHandlers[channel], message, callback)
    }

    override fun setHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** Registers what the Dart side does with messages the platform sends on [channel]. */
    fun setDartHandler(channel: String, handler: MessageHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Sends a message from the Dart side to the platform handler of [channel]. */
    fun sendFromDart(channel: String, message: ByteBuffer?, reply: BinaryReply?) {
        deliver(platformHandlers[channel], message, reply)
    }

    private fun deliver(handler: MessageHandler?, message: ByteBuffer?, reply: BinaryReply?) {
        if (handler == null) {
            reply?.reply(null)
            return
        }
        // A null message (an event stream's end) reaches the handler as an empty buffer; a
        // missing reply callback drops the answer.
        handler.onMessage(message ?: ByteBuffer.allocate(0), reply ?: BinaryReply { })
    }
}
