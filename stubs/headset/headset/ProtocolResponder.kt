// Stands in for the headset's side of the firmware-update protocol: answers the frames the app writes to ff15 and notifies on ff14.
package headset

import android.bluetooth.BluetoothGatt
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.Shadows.shadowOf

/** Takes an image of [size] bytes, acknowledging every [window] bytes. */
class ProtocolResponder(private val headset: Headset, private val size: Int) {
    var version = 0x1203
    /** 0 is the left earbud. */
    var channel = 0
    var tws = true
    var twsConnected = true
    var window = 1024
    /**
     * Sent once instead of the first window's ack: 0xFD pauses (0xFE continues 100 ms later), 0x80
     * reports the TWS link lost, any other value is a device error code.
     */
    var interrupt = 0
    var refuseMd5 = false
    /** Never answers. */
    var silent = false
    /** Every write after the device info fails, as when the link degrades. */
    var failWrites = false
    /** The write after each image frame fails once, as on a noisy link. */
    var flakyWrites = false
    /** What the headset has received of the image. */
    val image = ByteArrayOutputStream()

    private val main = Handler(Looper.getMainLooper())
    private var windowStart = 0

    init {
        headset.onFrame = { if (!silent) answer(it) }
    }

    private fun answer(frame: ByteArray) {
        val seq = frame[1].toInt()
        when (frame[0].toInt() and 0xFF) {
            0x92 -> {
                reply(0x92, seq, 1, 2, version and 0xFF, version shr 8, 3, 1, channel, 4, 1, flag(tws), 6, 1, flag(twsConnected))
                if (failWrites) shadowOf(headset.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
            }
            // begin(): the headset asks for the image's MD5.
            0x91 -> if (frame[2].toInt() == 1) reply(0x91, seq, 1) else if (refuseMd5) reply(0x91, seq, 2, 1) else {
                // A resumed transfer starts where the headset stopped receiving.
                windowStart = image.size()
                val start = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(windowStart).putShort(window.toShort())
                reply(0x91, seq, 2, 0, *start.array().map { it.toInt() }.toIntArray())
            }
            0x20 -> {
                image.write(frame, 2, frame.size - 2)
                if (flakyWrites) {
                    shadowOf(headset.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE)
                    main.postDelayed({ shadowOf(headset.gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS) }, 20)
                }
                when {
                    image.size() == size -> reply(0x90, seq, 0xFF)
                    image.size() - windowStart < window -> return
                    interrupt != 0 -> {
                        reply(0x90, seq, interrupt)
                        if (interrupt == 0xFD) main.postDelayed({ reply(0x90, seq, 0xFE) }, 100)
                        interrupt = 0
                    }
                    else -> {
                        windowStart = image.size()
                        reply(0x90, seq, 0)
                    }
                }
            }
        }
    }

    private fun flag(value: Boolean) = if (value) 1 else 0

    private fun reply(vararg bytes: Int) = headset.notify(ByteArray(bytes.size) { bytes[it].toByte() })
}
