// Stand-in for the Flutter event channel's stream handler.
package messaging

interface StreamHandler {
    fun onListen(arguments: Any?, events: StreamSink?)

    fun onCancel(arguments: Any?)
}
