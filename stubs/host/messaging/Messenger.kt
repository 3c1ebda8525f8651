// Stand-in for the Flutter engine's binary messenger.
package messaging

import engine.BinaryReply
import java.nio.ByteBuffer

interface Messenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setHandler(channel: String, handler: MessageHandler?)
}
