package app.ble

/**
 * Hands a notification payload to the OTA session on the main looper; [kind] 0 comes from the
 * pre-API 33 callback and 1 from the API 33 one, and both are handled alike.
 */
class NotifyRunnable(
    val owner: BleOtaController,
    val value: ByteArray,
    val kind: Int,
) : Runnable {
    override fun run() {
        owner.otaSession?.handleNotification(value)
    }
}
