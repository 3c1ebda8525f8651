/*
 * Runs one of two connection steps on a BleOtaController, chosen by kind. Kind 0 stops the scan
 * and connects to the device in the shared holder, or reports that none was found. Any other kind
 * either connects straight to the hinted address or starts a scan. Each connection made here uses
 * the same gattCallback and stores the resulting BluetoothGatt in owner.gatt.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback

import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * 按 [kind] 执行连接：0 为扫描超时后连接回退设备，其它为按设备地址直连或开始扫描。
 */
class ConnectTask(
    val owner: BleOtaController,
    val target: Any?,
    val gattCallback: BluetoothGattCallback,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // The holder is read when the task runs, so a device stored during the scan is
                // seen here. The scan is stopped whether or not a device was found.
                val targetDevice = (target as Ref.ObjectRef<BluetoothDevice?>).element
                owner.stopScan()
                if (targetDevice != null) {
                    val deviceId = targetDevice.address
                    owner.sendEvent(
                        "ble_connecting",
                        mapOf("deviceId" to deviceId, "fallback" to true),
                    )
                    owner.gatt = targetDevice.connectGatt(owner.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                } else {
                    owner.sendError("扫描超时：未找到可升级设备。请确认设备在升级模式并靠近手机。")
                }
            }
            else -> {
                val adapter = target as BluetoothAdapter
                try {
                    val direct = owner.directConnect && !owner.deviceIdHint.isNullOrBlank()
                    if (direct) {
                        // getRemoteDevice rejects lower-case or malformed addresses with
                        // IllegalArgumentException, which the general catch turns into a "Failed
                        // to connect" error; e.g. " aa:bb:cc:dd:ee:ff " becomes
                        // "AA:BB:CC:DD:EE:FF".
                        val normalized = owner.deviceIdHint!!.trim().uppercase(Locale.US)
                        val device = adapter.getRemoteDevice(normalized)
                        owner.sendEvent(
                            "ble_connecting",
                            mapOf(
                                "deviceId" to normalized,
                                "direct" to true,
                                "retry" to owner.connectAttempts,
                            ),
                        )
                        owner.gatt =
                            device.connectGatt(owner.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    } else {
                        owner.startScan(adapter, gattCallback)
                    }
                } catch (e: SecurityException) {
                    owner.sendError("Bluetooth permission denied.")
                } catch (e: Exception) {
                    val msg = e.message ?: "unknown"
                    owner.sendError("Failed to connect: $msg")
                }
            }
        }
    }
}
