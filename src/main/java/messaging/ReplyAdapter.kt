package messaging

import channels.MethodResult
import engine.BinaryReply
import java.nio.ByteBuffer
import plugin.bridge.PluginDispatcher

/**
 * Kind 1 (the only one used) decodes Dart's reply to invokeMethod of the method-channel role of
 * [dispatcher] for [callback]. A null reply means Dart has no handler for the method.
 */
class ReplyAdapter(
    @JvmField val kind: Int,
    @JvmField val dispatcher: Any?,
    @JvmField val callback: MethodResult,
) : BinaryReply {
    override fun reply(reply: ByteBuffer?) {
        if (reply == null) {
            callback.notImplemented()
            return
        }
        val codec = (dispatcher as PluginDispatcher).third as CallCodec
        val result = try {
            codec.decodeEnvelope(reply)
        } catch (e: ChannelError) {
            callback.error(e.code, e.message, e.details)
            return
        }
        callback.success(result)
    }
}
