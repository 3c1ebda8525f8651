// Stand-in for the Flutter method channel's call handler.
package messaging

import channels.MethodResult

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}
