// Stand-in for the Flutter method channel's result callback.
package channels

interface MethodResult {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}
