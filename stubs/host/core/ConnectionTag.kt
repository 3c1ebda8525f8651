// Stand-in for the BLE library's per-connection state.
package core

class ConnectionTag {
    var disconnected = false
}
