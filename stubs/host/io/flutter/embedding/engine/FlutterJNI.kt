// Stand-in for Flutter's FlutterJNI: records the semantics actions that reach the engine.
package io.flutter.embedding.engine

import io.flutter.view.AccessibilityBridge
import java.nio.ByteBuffer
import messaging.DefaultMessageCodec

class FlutterJNI {
    /** What the engine received: node id, action flag and the encoded arguments (null without). */
    class SemanticsAction(val nodeId: Int, val action: Int, val args: ByteBuffer?)

    val semanticsActions = ArrayList<SemanticsAction>()

    fun dispatchSemanticsAction(nodeId: Int, action: AccessibilityBridge.Action) {
        semanticsActions.add(SemanticsAction(nodeId, action.value, null))
    }

    /** The arguments travel encoded with the message codec, as Dart decodes them. */
    fun dispatchSemanticsAction(nodeId: Int, action: AccessibilityBridge.Action, args: Any?) {
        semanticsActions.add(SemanticsAction(nodeId, action.value, DefaultMessageCodec.INSTANCE.encodeMessage(args)))
    }
}
