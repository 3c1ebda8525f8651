// The channel stand-ins under the second names the code uses.
package channel

typealias MethodCall = messaging.MethodCall
typealias MethodCallHandler = messaging.MethodCallHandler
typealias MethodResult = channels.MethodResult
typealias StreamHandler = messaging.StreamHandler
typealias EventSink = messaging.StreamSink
typealias EventChannel = messaging.EventStreamChannel
