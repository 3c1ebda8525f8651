// Stand-in for flutter_reactive_ble's connection-state event.
package W0

class ClientEvent(val connectionState: Int)
