// Stand-in for flutter_reactive_ble's hex conversion helpers.
package com.signify.hue.flutterreactiveble.debugutils

object HexStringConversionKt {
    // A Byte formats as its unsigned value, so -1 gives "ff".
    @JvmStatic
    fun toHexString(value: Byte): String = "%02x".format(value)
}
