package testing

import app.MainActivity
import engine.DartRunner
import java.nio.ByteBuffer
import messaging.ChannelError
import messaging.DefaultMethodCodec
import messaging.MethodCall
import org.robolectric.Robolectric

/** Starts MainActivity and plays the Dart side over its engine's DartRunner. */
fun startApp(): DartSide =
    DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor)

class DartSide(val runner: DartRunner) {
    private val codec = DefaultMethodCodec.INSTANCE

    /** The decoded success; an error reply throws ChannelError; a null reply gives NOT_IMPLEMENTED. */
    fun call(channel: String, method: String, args: Any? = null): Any? {
        var reply: ByteBuffer? = null
        runner.sendFromDart(channel, codec.encodeCall(MethodCall(args, method))) { reply = it }
        return codec.decodeEnvelope(reply ?: return NOT_IMPLEMENTED)
    }

    /** Listens on an event channel; events arrive as values, ChannelErrors or END_OF_STREAM. */
    fun listen(channel: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        runner.setDartHandler(channel) { message, _ ->
            events.add(
                if (!message.hasRemaining()) END_OF_STREAM
                else try { codec.decodeEnvelope(message) } catch (e: ChannelError) { e }
            )
        }
        call(channel, "listen")
        return events
    }

    companion object {
        val NOT_IMPLEMENTED = Any()
        val END_OF_STREAM = Any()
    }
}
