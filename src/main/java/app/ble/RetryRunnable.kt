package app.ble

import android.bluetooth.BluetoothGatt

/**
 * Runs service discovery off the GATT callback: [kind] 0 is the first call after connecting, 1 a
 * retry after discoverServices() returned false. Both go through the same retry logic.
 */
class RetryRunnable(
    val owner: BleOtaController,
    val callbacks: GattCallbackHandler,
    val gatt: BluetoothGatt,
    val kind: Int,
) : Runnable {
    override fun run() {
        GattCallbackHandler.discoverServicesWithRetry(owner, callbacks, gatt)
    }
}
