// Stand-in for Flutter's AccessibilityBridge.Action: the semantics actions and their engine flags.
package io.flutter.view

class AccessibilityBridge {
    enum class Action(@JvmField val value: Int) {
        TAP(1 shl 0),
        SET_TEXT(1 shl 21),
    }
}
