package app.ble

import android.bluetooth.BluetoothGatt

/**
 * CCCD watchdog ([kind] 0): with no descriptor-write callback within 12 s the write is tried
 * again, and after maxCccdRetries the connection is treated as ready anyway, since notifications
 * may work even when the write is never confirmed.
 */
class FallbackRunnable(
    val owner: BleOtaController,
    val gatt: BluetoothGatt,
    val kind: Int,
) : Runnable {
    override fun run() {
        if (owner.cccdRetry < owner.maxCccdRetries) {
            owner.cccdRetry++
            owner.enableNotifications(gatt)
        } else {
            owner.onReady(gatt, "cccd_timeout_fallback")
        }
    }
}
