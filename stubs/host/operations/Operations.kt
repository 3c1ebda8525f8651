// Stand-ins for the BLE library's GATT operations and their scheduling.
package operations

import android.bluetooth.BluetoothGatt

import ble.GattCallback
import core.ConnectionTag
import emitters.Emitter
import timing.TimeoutConfig

class OperationScheduler

class OperationTimeout

class GattWriter(val gatt: BluetoothGatt, val callback: GattCallback, val timeout: TimeoutConfig, val scheduler: OperationScheduler)

class DisconnectAction {
    // Marks the connection disconnected before completing, so the completion sees the new state.
    fun onDisconnected(emitter: Emitter, tag: ConnectionTag) {
        tag.disconnected = true
        emitter.onComplete()
    }
}
