package messaging

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference
import plugin.bridge.PluginDispatcher

/**
 * The sink handed to onListen by the event-channel role (kind 7) of [dispatcher]. Once a later
 * listen or a cancel replaces it, it sends nothing more.
 */
class ChannelEventSink(private val dispatcher: PluginDispatcher) : StreamSink {
    override fun success(event: Any?) {
        send(channel().codec.encodeSuccess(event))
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        send(channel().codec.encodeError(errorCode, errorMessage, errorDetails))
    }

    /** An empty message tells Dart the stream is done. */
    override fun endOfStream() {
        send(null)
    }

    private fun channel() = dispatcher.third as EventStreamChannel

    private fun send(message: ByteBuffer?) {
        if ((dispatcher.second as AtomicReference<*>).get() !== this) return
        val channel = channel()
        channel.messenger.send(channel.name, message, null)
    }
}
