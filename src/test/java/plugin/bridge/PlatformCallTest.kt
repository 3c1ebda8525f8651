/*
 * Checks outgoing method calls from the Android side to a fake Dart handler on the DartRunner.
 * PluginDispatcher.invokeMethod turns success, error and null replies into the matching
 * MethodResult callbacks. Dispatcher reports system UI changes through PlatformPlugin on
 * flutter/platform.
 */
package plugin.bridge

import channels.MethodResult
import engine.DartRunner
import io.flutter.plugin.platform.PlatformPlugin
import messaging.DefaultMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protocol.Dispatcher

@RunWith(RobolectricTestRunner::class)
class PlatformCallTest {
    private val codec = DefaultMethodCodec.INSTANCE
    private val runner = DartRunner()
    private val seen = mutableListOf<String>()

    /**
     * Echoes the arguments for "ok", replies with error code "e" for "bad", and sends a null reply
     * for any other method; each call is logged as "method arguments".
     */
    private fun dartAnswers(channel: String) = runner.setDartHandler(channel) { message, reply ->
        val call = codec.decodeCall(message)
        seen.add("${call.method} ${call.arguments}")
        when (call.method) {
            "ok" -> reply.reply(codec.encodeSuccess(call.arguments))
            "bad" -> reply.reply(codec.encodeError("e", "m", null))
            else -> reply.reply(null)
        }
    }

    @Test
    fun invokeMethodDeliversRepliesToCallback() {
        dartAnswers("c")
        val channel = PluginDispatcher(runner, "c")
        val results = mutableListOf<String>()
        val callback = object : MethodResult {
            override fun success(result: Any?) { results.add("success $result") }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { results.add("error $errorCode $errorMessage") }
            override fun notImplemented() { results.add("notImplemented") }
        }
        channel.invokeMethod("ok", listOf(1), callback)
        channel.invokeMethod("bad", null, callback)
        channel.invokeMethod("other", null, callback)
        // With a null callback the call is still sent, as the last logged call shows, and nothing
        // is added to results.
        channel.invokeMethod("ok", 2, null)
        assertEquals(listOf("success [1]", "error e m", "notImplemented"), results)
        assertEquals("ok 2", seen.last())
    }

    @Test
    fun dispatcherSendsSystemUiChangeByBit4() {
        dartAnswers("flutter/platform")
        val plugin = PlatformPlugin(runner)
        Dispatcher(plugin, 0, 2).run()
        // With 0 the argument is [true], with 4 it is [false]; the third argument stays 2 in both.
        Dispatcher(plugin, 4, 2).run()
        assertEquals(listOf("SystemChrome.systemUIChange [true]", "SystemChrome.systemUIChange [false]"), seen)
    }
}
