// Stand-in for Flutter's PlatformPlugin (c_2) and its PlatformChannel, whose method channel "flutter/platform" sits in a Holder.
package io.flutter.plugin.platform

import binding.Holder
import messaging.Messenger
import plugin.bridge.PluginDispatcher

class c_2(messenger: Messenger) {
    @JvmField val b = PlatformChannel(messenger)
}

class PlatformChannel(messenger: Messenger) {
    /** Kind 1: the Holder role that keeps a platform channel (the OTA session uses kind 2). */
    @JvmField val b = Holder(1, PluginDispatcher(messenger, "flutter/platform"))
}
