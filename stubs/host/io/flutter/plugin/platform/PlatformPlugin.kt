// Stand-in for Flutter's PlatformPlugin and its PlatformChannel, whose method channel "flutter/platform" sits in a Holder.
package io.flutter.plugin.platform

import binding.Holder
import messaging.Messenger
import plugin.bridge.PluginDispatcher

class PlatformPlugin(messenger: Messenger) {
    @JvmField val platformChannel = PlatformChannel(messenger)
}

class PlatformChannel(messenger: Messenger) {
    /** Kind 1: the Holder role that keeps a platform channel (the OTA session uses kind 2). */
    @JvmField val channel = Holder(1, PluginDispatcher(messenger, "flutter/platform"))
}
