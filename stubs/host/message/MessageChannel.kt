// Stand-in for Flutter's BasicMessageChannel: decoded messages on a named channel of the messenger.
package message

import messaging.DefaultMessageCodec
import messaging.MessageHandler
import messaging.Messenger
import support.ChannelHandler

/** [taskQueue] is null: handlers run on the messenger's delivering thread, the only queue it has. */
class MessageChannel(
    private val messenger: Messenger,
    private val name: String,
    private val codec: DefaultMessageCodec,
    @Suppress("UNUSED_PARAMETER") taskQueue: Any?,
) {
    /** Decodes each message for [handler] and encodes its answer as the reply; null unregisters. */
    fun setHandler(handler: ChannelHandler?) {
        messenger.setHandler(
            name,
            if (handler == null) null else MessageHandler { message, reply ->
                handler.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) }
            },
        )
    }
}
