// Stand-in for flutter_reactive_ble's characteristic read result.
package m0

class ReadResult(val value: ByteArray)
