// Stand-in for the Flutter event channel's event sink.
package messaging

interface StreamSink {
    fun success(event: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun endOfStream()
}
