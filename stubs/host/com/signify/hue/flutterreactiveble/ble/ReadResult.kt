// Stand-in for flutter_reactive_ble's characteristic read result.
package com.signify.hue.flutterreactiveble.ble

class ReadResult(val value: ByteArray)
