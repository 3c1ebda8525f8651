/*
 * Checks how EventStreamChannel drives a StreamHandler from Dart's listen and cancel calls. Each
 * listen gets a new sink, and a second listen cancels the first. Events sent on a replaced or
 * cancelled sink are dropped. Handler exceptions, and cancels with no active stream, come back to
 * Dart as error replies with code "error".
 */
package messaging

import engine.DartRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.DartSide

@RunWith(RobolectricTestRunner::class)
class EventStreamChannelTest {
    @Test
    fun listenCancelAndErrors() {
        val dart = DartSide(DartRunner())
        val log = mutableListOf<Any?>()
        val sinks = mutableListOf<StreamSink>()
        EventStreamChannel(dart.runner, "s").setStreamHandler(object : StreamHandler {
            override fun onListen(arguments: Any?, events: StreamSink?) {
                if (sinks.size == 2) throw IllegalStateException("busy")
                sinks.add(events!!)
            }
            override fun onCancel(arguments: Any?) { log.add("cancel $arguments") }
        })
        fun error(method: String) = try { dart.call("s", method); null } catch (e: ChannelError) { "${e.code}: ${e.message}" }

        val events = dart.listen("s")
        sinks[0].success(1)
        // A listen while a stream is active first calls onCancel with null arguments, then
        // onListen hands out sinks[1].
        dart.call("s", "listen")
        assertEquals(listOf<Any?>("cancel null"), log)
        sinks[0].success(2) // replaced: dropped
        sinks[1].success(3)
        sinks[1].error("e", "m", null)
        sinks[1].endOfStream()
        assertEquals(listOf(1, 3), events.take(2))
        assertEquals("m", (events[2] as ChannelError).message)
        assertSame(DartSide.END_OF_STREAM, events[3])
        assertEquals(null, dart.call("s", "cancel", 7))
        assertEquals("cancel 7", log.last())
        sinks[1].success(4) // cancelled: dropped
        assertEquals(4, events.size)
        assertEquals("error: No active stream to cancel", error("cancel"))
        // The sinks list already holds two, so onListen throws; its message becomes the error
        // message, and no stream is left active, so the next cancel fails again.
        assertEquals("error: busy", error("listen"))
        assertEquals("error: No active stream to cancel", error("cancel"))
        assertSame(DartSide.NOT_IMPLEMENTED, dart.call("s", "pause"))
    }
}
