// Stand-in for flutter_reactive_ble's connection-state event.
package com.signify.hue.flutterreactiveble.ble

class ClientEvent(val connectionState: Int)
