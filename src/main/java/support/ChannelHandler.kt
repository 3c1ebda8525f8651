package support

import channels.MethodResult
import embedding.EmbedderKeyResponder
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.Messenger
import plugin.bridge.PluginDispatcher

/**
 * Merged roles chosen by [kind], each acting for [target]: 2 is the keyboard channel
 * ("flutter/keyboard", target the key-event role), 15 the accessibility message handler (target
 * the accessibility role); other kinds only carry their target.
 */
class ChannelHandler : MethodCallHandler {
    @JvmField var kind: Int
    @JvmField var target: Any?

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /** The keyboard channel; its target is set by the key-event role after construction. */
    constructor(messenger: Messenger) : this(2, null) {
        PluginDispatcher(messenger, "flutter/keyboard").setMethodCallHandler(this)
    }

    /** Dart asks for the keys held down, as the embedder responder (the role's first) tracks them. */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        if (call.method != "getKeyboardState") {
            result.notImplemented()
            return
        }
        val responders = (target as PluginDispatcher).first as Array<*>
        result.success(HashMap((responders[0] as EmbedderKeyResponder).pressed))
    }

    /**
     * Kind 15: messages Dart sends on "flutter/accessibility". The accessibility role keeps no
     * accessibility bridge to act on them, so each is answered with null, as the engine does then.
     */
    fun onMessage(@Suppress("UNUSED_PARAMETER") message: Any?, reply: (Any?) -> Unit) {
        reply(null)
    }
}
