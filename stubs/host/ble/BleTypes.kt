// Stand-ins for the BLE library's connection types that the providers build.
package ble

import android.bluetooth.BluetoothGatt

import components.RadioComponent
import inject.InstanceSource
import reactive.WorkScheduler
import wrappers.AdapterWrapper
import wrappers.CallbackWrapper

typealias StrategyProvider = InstanceSource

interface ConnectionStrategy

class GattCallback

class AdapterSession(val adapter: AdapterWrapper, val radio: RadioComponent, val scheduler: WorkScheduler)

class GattSession(val callback: CallbackWrapper, val gatt: BluetoothGatt, val timeout: operations.OperationTimeout)
