// Stand-in for the Flutter engine's binary message handler.
package messaging

import engine.BinaryReply
import java.nio.ByteBuffer

fun interface MessageHandler {
    fun onMessage(message: ByteBuffer, reply: BinaryReply)
}
