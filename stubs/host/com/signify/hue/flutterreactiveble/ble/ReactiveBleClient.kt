// Stand-in for flutter_reactive_ble's client: the mapping steps its streams apply.
package com.signify.hue.flutterreactiveble.ble

object ReactiveBleClient {
    @JvmStatic
    fun v(error: Throwable): String = error.message ?: error.toString()

    @JvmStatic
    fun c(result: EstablishConnectionResult): Boolean = result.error == null

    @JvmStatic
    fun p(info: ScanDeviceInfo): String = info.deviceId

    @JvmStatic
    fun J(event: ClientEvent): Int = event.connectionState

    @JvmStatic
    fun b(result: ReadResult): ByteArray = result.value

    @JvmStatic
    fun j(result: EstablishConnectionResult): String = result.deviceId
}
