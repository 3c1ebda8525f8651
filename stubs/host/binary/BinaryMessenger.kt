// The engine's binary messenger stand-in under the second name the code uses.
package binary

typealias BinaryMessenger = messaging.Messenger
