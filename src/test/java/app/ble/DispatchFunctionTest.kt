/*
 * Checks that DispatchFunction, made with a kind from 1 to 8, reduces each argument to one plain
 * value, such as a file to its absolute path or byte -1 to "ff". Kinds 3 and 7 read the same
 * failed connection result, as false and as its device id.
 */
package app.ble

import com.signify.hue.flutterreactiveble.ble.ClientEvent
import com.signify.hue.flutterreactiveble.ble.EstablishConnectionResult
import com.signify.hue.flutterreactiveble.ble.ReadResult
import com.signify.hue.flutterreactiveble.ble.ScanDeviceInfo
import java.io.File
import org.junit.Assert.*
import org.junit.Test

class DispatchFunctionTest {
    @Test
    fun eachKindMapsItsArgument() {
        val file = File("fw.fot")
        val failed = EstablishConnectionResult("AA:BB", "timeout")
        val bytes = byteArrayOf(7)
        val args = listOf(file, IllegalStateException("boom"), failed, ScanDeviceInfo("CC:DD"), ClientEvent(2), ReadResult(bytes), failed, (-1).toByte())
        assertEquals(
            listOf(file.absolutePath, "boom", false, "CC:DD", 2, bytes, "AA:BB", "ff"),
            args.mapIndexed { i, arg -> DispatchFunction(i + 1).invoke(arg) },
        )
        // A wrong argument type is not converted: kind 3 given a String throws ClassCastException.
        assertThrows(ClassCastException::class.java) { DispatchFunction(3).invoke("AA:BB") }
    }
}
