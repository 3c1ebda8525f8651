// Stand-in for the Flutter method codec interface.
package messaging

import java.nio.ByteBuffer

interface CallCodec {
    fun encodeCall(call: MethodCall): ByteBuffer

    fun decodeCall(message: ByteBuffer): MethodCall

    fun encodeSuccess(result: Any?): ByteBuffer

    fun encodeError(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer

    /** Returns the result of a success envelope; an error envelope throws [ChannelError]. */
    fun decodeEnvelope(envelope: ByteBuffer): Any?
}
