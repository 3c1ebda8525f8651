// Stand-in for the Flutter engine's binary reply callback.
package engine

import java.nio.ByteBuffer

fun interface BinaryReply {
    fun reply(reply: ByteBuffer?)
}
