/*
 * Acts as a one-argument function whose behaviour is fixed by kind. The argument must have the
 * type that kind casts to, or a ClassCastException is thrown. Kinds 0 and 1 test and map files,
 * kinds 2 to 7 forward to ReactiveBleClient, and any other kind formats a Byte as hex.
 */
package app.ble

import com.signify.hue.flutterreactiveble.ble.ClientEvent
import com.signify.hue.flutterreactiveble.ble.EstablishConnectionResult
import com.signify.hue.flutterreactiveble.ble.ReactiveBleClient
import com.signify.hue.flutterreactiveble.ble.ReadResult
import com.signify.hue.flutterreactiveble.ble.ScanDeviceInfo
import com.signify.hue.flutterreactiveble.debugutils.HexStringConversionKt

import java.io.File

/** 按 [kind] 分派的单参数函数。 */
class DispatchFunction(
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            // A name shorter than four characters gives a negative offset, and regionMatches then
            // returns false.
            0 ->
                (p1 as File).let { f ->
                    f.isFile && f.name.regionMatches(f.name.length - 4, ".fot", 0, 4, ignoreCase = true)
                }
            1 -> (p1 as File).absolutePath
            2 -> ReactiveBleClient.v(p1 as Throwable)
            3 -> ReactiveBleClient.c(p1 as EstablishConnectionResult)
            4 -> ReactiveBleClient.p(p1 as ScanDeviceInfo)
            5 -> ReactiveBleClient.J(p1 as ClientEvent)
            6 -> ReactiveBleClient.b(p1 as ReadResult)
            7 -> ReactiveBleClient.j(p1 as EstablishConnectionResult)
            else -> HexStringConversionKt.toHexString(p1 as Byte)
        }
}
