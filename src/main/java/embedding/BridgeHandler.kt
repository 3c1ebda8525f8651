package embedding

import android.view.KeyEvent
import channels.KeyEventChannel
import channels.MethodResult
import engine.BinaryReply
import java.nio.ByteBuffer
import messaging.CallCodec
import messaging.MessageHandler
import messaging.MethodCallHandler
import plugin.bridge.PluginDispatcher

/**
 * Merged roles chosen by [kind]: 11 is the incoming-call handler of a method channel ([dispatcher]
 * is the channel's PluginDispatcher, [target] the MethodCallHandler); 18 is the OTA listener
 * ([plugin] the controller, [dispatcher] the session); 0 is the key responder that forwards events
 * to the KeyEventChannel in [target].
 */
class BridgeHandler : MessageHandler, KeyResponder {
    @JvmField var kind: Int
    @JvmField var plugin: Any? = null
    @JvmField var dispatcher: Any? = null
    @JvmField var target: Any? = null

    constructor(kind: Int, dispatcher: Any?, handler: MethodCallHandler) {
        this.kind = kind
        this.dispatcher = dispatcher
        target = handler
    }

    constructor(plugin: Any?, dispatcher: Any?, kind: Int, @Suppress("UNUSED_PARAMETER") flag: Boolean) {
        this.kind = kind
        this.plugin = plugin
        this.dispatcher = dispatcher
    }

    constructor(channel: KeyEventChannel) {
        kind = 0
        target = channel
    }

    /** Decodes the call, runs the handler and encodes whatever it answers as the reply. */
    override fun onMessage(message: ByteBuffer, reply: BinaryReply) {
        val codec = (dispatcher as PluginDispatcher).third as CallCodec
        (target as MethodCallHandler).onMethodCall(
            codec.decodeCall(message),
            object : MethodResult {
                override fun success(result: Any?) {
                    reply.reply(codec.encodeSuccess(result))
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply.reply(codec.encodeError(errorCode, errorMessage, errorDetails))
                }

                // A null reply tells Dart the method is not implemented.
                override fun notImplemented() {
                    reply.reply(null)
                }
            },
        )
    }

    override fun handleEvent(event: KeyEvent, callback: KeyResponseCallback) {
        (target as KeyEventChannel).sendKeyEvent(event, callback)
    }
}
