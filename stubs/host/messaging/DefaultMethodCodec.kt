// Stand-in for Flutter's StandardMethodCodec: calls and reply envelopes over the message codec's encoding.
package messaging

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * A call is the method name then its arguments. An envelope starts with 0 (success, then the
 * result) or 1 (error, then code, message and details).
 */
class DefaultMethodCodec(private val values: DefaultMessageCodec) : CallCodec {
    override fun encodeCall(call: MethodCall): ByteBuffer = encode(call.method, call.arguments)

    override fun decodeCall(message: ByteBuffer): MethodCall {
        val buffer = message.duplicate()
        val method = values.readValue(buffer) as String
        return MethodCall(values.readValue(buffer), method)
    }

    override fun encodeSuccess(result: Any?): ByteBuffer = encode(0, result)

    override fun encodeError(errorCode: String, errorMessage: String?, errorDetails: Any?): ByteBuffer =
        encode(1, errorCode, errorMessage, errorDetails)

    override fun decodeEnvelope(envelope: ByteBuffer): Any? {
        val buffer = envelope.duplicate()
        if (values.readValue(buffer) == 0) return values.readValue(buffer)
        val code = values.readValue(buffer) as String
        val message = values.readValue(buffer) as String?
        throw ChannelError(code, message, values.readValue(buffer))
    }

    private fun encode(vararg parts: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        for (part in parts) values.writeValue(out, part)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    companion object {
        @JvmField
        val INSTANCE = DefaultMethodCodec(DefaultMessageCodec.INSTANCE)
    }
}
