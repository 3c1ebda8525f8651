// Stand-in for Flutter's EventChannel: registers a stream handler on the messenger under the channel's name.
package messaging

import plugin.bridge.PluginDispatcher

class EventStreamChannel @JvmOverloads constructor(
    val messenger: Messenger,
    val name: String,
    val codec: CallCodec = DefaultMethodCodec.INSTANCE,
) {
    /** The dispatcher's event-channel role (kind 7) answers listen and cancel; null unregisters. */
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setHandler(name, if (handler == null) null else PluginDispatcher(this, handler))
    }
}
