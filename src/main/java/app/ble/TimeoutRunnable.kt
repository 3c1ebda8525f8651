package app.ble

import plugin.bridge.ProtocolSender

/**
 * Delayed steps of the OTA flow, chosen by [kind]: 0 after a no-response write and 2 after
 * onCharacteristicWrite send the next chunk, 1 starts the protocol after ble_ready, 3 is the
 * service-discovery watchdog.
 */
class TimeoutRunnable(
    val owner: BleOtaController,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            // One chunk per completed write, and only while the manager transfers data: the info
            // query and begin frames are written too, and must not trigger another info reload. A
            // no-response write is followed by kind 0, so the write callback the stack still
            // reports for it (kind 2) is skipped.
            0, 2 -> if ((kind == 0 || !owner.preferWriteNoResponse) &&
                (owner.otaSession?.third as? ProtocolSender)?.inProgress == true
            ) owner.otaSession?.sendNextChunk()
            // With no device info yet, sendNextChunk loads it first, which starts the protocol.
            1 -> owner.otaSession?.sendNextChunk()
            3 -> {
                // Discovery never answered: drop this handle and connect again, as after a GATT
                // error.
                owner.gatt?.let {
                    runCatching { it.disconnect() }
                    runCatching { it.close() }
                }
                owner.gatt = null
                owner.retryConnect("discover_services_timeout")
            }
        }
    }
}
