/*
 * Feeds key events through the key-handling PluginDispatcher on a FlutterHostView whose text input
 * edits a real SpannableStringBuilder. Fake Dart handlers answer the keydata and keyevent channels
 * and record text input actions. Events Dart leaves unhandled are applied to the text or sent as
 * editor actions, or else redispatched through the parent view. Separate tests cover semantics
 * actions reaching FlutterJNI and the injector being built once.
 */
package plugin.bridge

import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.KeyEvent.ACTION_DOWN
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import embedding.FlutterHostView
import engine.DartRunner
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.editing.InputConnectionAdaptor
import io.flutter.view.AccessibilityBridge
import loader.EngineLoader
import messaging.DefaultMessageCodec
import messaging.DefaultMethodCodec
import messaging.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyAccessibilityTest {
    private val codec = DefaultMessageCodec.INSTANCE
    private val runner = DartRunner()
    /**
     * Results of handleEvent for events the root view received back; empty means nothing was
     * redispatched.
     */
    private val redispatched = mutableListOf<Boolean>()
    private val actions = mutableListOf<Any?>()
    private lateinit var keys: PluginDispatcher
    private lateinit var view: FlutterHostView
    private val text = SpannableStringBuilder("ab\ncd")
    private val info = EditorInfo()

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // The root hands what onUnhandled redispatches back to the role, as the host window does.
        val root = object : FrameLayout(context) {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                redispatched += keys.handleEvent(event)
                return true
            }
        }
        view = FlutterHostView(context, runner).also { root.addView(it) }
        keys = PluginDispatcher(view)
        // Client id 3 reappears as the first argument of editor action calls.
        view.textInputPlugin.inputConnection = InputConnectionAdaptor(view, runner, 3, text, info)
        runner.setDartHandler("flutter/textinput") { m, _ -> actions += DefaultMethodCodec.INSTANCE.decodeCall(m).arguments }
        // By default Dart handles nothing, so events fall through to the text input.
        dartAnswers(keyData = false, keyEvent = false)
    }

    private fun dartAnswers(keyData: Boolean, keyEvent: Boolean) {
        runner.setDartHandler("flutter/keydata") { _, reply -> reply.reply(codec.encodeMessage(keyData)) }
        runner.setDartHandler("flutter/keyevent") { _, reply -> reply.reply(codec.encodeMessage(mapOf("handled" to keyEvent))) }
    }

    private fun down(code: Int, meta: Int = 0) = KeyEvent(0, 0, ACTION_DOWN, code, 0, meta)

    @Test
    fun typedCharacterReplacesSelection() {
        // Anchor 4 and focus 1 select "b\nc"; typing x over it leaves "axd" with the caret at 2.
        Selection.setSelection(text, 4, 1)
        assertTrue(keys.handleEvent(down(KeyEvent.KEYCODE_X)))
        assertEquals("axd", text.toString())
        assertEquals(2, Selection.getSelectionStart(text))
        assertEquals(2, Selection.getSelectionEnd(text))
    }

    @Test
    fun arrowsAndEnterWhenDartDoesNotHandle() {
        Selection.setSelection(text, 4)
        // Caret 4 sits after c on the second line; up keeps column 1 and lands at index 1, after
        // a.
        keys.handleEvent(down(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(1, Selection.getSelectionEnd(text))
        // Shift with right extends the selection instead of moving the caret, selecting b from 1
        // to 2.
        keys.handleEvent(down(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_SHIFT_ON))
        assertEquals(1 to 2, Selection.getSelectionStart(text) to Selection.getSelectionEnd(text))
        info.imeOptions = EditorInfo.IME_ACTION_SEND
        keys.handleEvent(down(KeyEvent.KEYCODE_ENTER))
        assertEquals(listOf(listOf(3, "TextInputAction.send")), actions)
        // A multi-line field takes Enter as a typed newline instead of an action.
        info.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE
        keys.handleEvent(down(KeyEvent.KEYCODE_ENTER))
        // The newline replaced the selected b: "a" + "\n" + "\ncd".
        assertEquals("a\n\ncd", text.toString())
        assertEquals(1, actions.size)
        assertEquals(listOf<Boolean>(), redispatched)
    }

    @Test
    fun handledEventStopsThere() {
        dartAnswers(keyData = true, keyEvent = false)
        Selection.setSelection(text, 0)
        // The last constructor argument is scan code 45, which the keyboard state later reports as
        // the physical key.
        assertTrue(keys.handleEvent(KeyEvent(0, 0, ACTION_DOWN, KeyEvent.KEYCODE_X, 0, 0, 0, 45)))
        assertEquals("ab\ncd", text.toString())
        assertEquals(listOf<Boolean>(), redispatched)
        // Dart can then ask the keyboard channel which keys are held down.
        var state: Any? = null
        val call = DefaultMethodCodec.INSTANCE.encodeCall(MethodCall(null, "getKeyboardState"))
        runner.sendFromDart("flutter/keyboard", call) { state = DefaultMethodCodec.INSTANCE.decodeEnvelope(it!!) }
        // The state maps the physical key, as a Long, to the logical key code of the pressed key.
        assertEquals(mapOf(45L to KeyEvent.KEYCODE_X.toLong()), state)
    }

    @Test
    fun unhandledEventIsRedispatchedPastTheRole() {
        // Without a connection the text input does not accept text, so even a character goes back.
        view.textInputPlugin.inputConnection = null
        assertTrue(keys.handleEvent(down(KeyEvent.KEYCODE_X)))
        // The root sent the event back to handleEvent, which returned false the second time, so
        // the event leaves the role instead of looping.
        assertEquals(listOf(false), redispatched)
    }

    @Test
    fun semanticsActionsReachTheEngine() {
        val jni = FlutterJNI()
        val accessibility = PluginDispatcher(runner, jni)
        accessibility.dispatchSemanticsAction(7, AccessibilityBridge.Action.TAP)
        accessibility.dispatchSemanticsActionWithArgs(8, AccessibilityBridge.Action.SET_TEXT, "hi")
        val (tap, setText) = jni.semanticsActions
        // TAP is sent as 1 with no arguments; SET_TEXT is sent as 1 shl 21, that is 2097152, with
        // "hi" encoded by the standard message codec.
        assertEquals(listOf(7, 1, null), listOf(tap.nodeId, tap.action, tap.args))
        assertEquals(listOf(8, 1 shl 21, "hi"), listOf(setText.nodeId, setText.action, codec.decodeMessage(setText.args)))
    }

    @Test
    fun injectorIsSharedWithNamedWorkers() {
        // Clearing the cached instance makes the next injector() call build a fresh one.
        PluginDispatcher.injectorInstance = null
        val injector = PluginDispatcher.injector()
        assertSame(injector, PluginDispatcher.injector())
        val loader = injector.first as EngineLoader
        assertFalse(loader.initialized)
        assertSame(injector.third, loader.executor)
        assertTrue(loader.jni != null)
        // The shared executor's first thread is named flutter-worker-0.
        assertEquals("flutter-worker-0", loader.executor!!.submit<String> { Thread.currentThread().name }.get())
    }
}
