// Stand-in for the Flutter method call: a method name and its arguments.
package messaging

class MethodCall(@JvmField val arguments: Any?, @JvmField val method: String)
