// The host view stand-in under the name the key-event role gives its delegate.
package embedding

typealias KeyboardViewDelegate = FlutterHostView
