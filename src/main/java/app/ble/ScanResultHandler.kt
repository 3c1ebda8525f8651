/*
 * Watches scan results and connects to the first matching device, stopping the scan first. With a
 * deviceFilter, only that exact address matches. Otherwise the advertised or cached name must
 * equal owner.deviceName ignoring case, e.g. "ota" matches "OTA". The first non-matching device is
 * kept in scanState for the fallback connection.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * 扫描回调：按地址或设备名匹配目标设备后发起连接；不匹配的设备记为回退候选。
 */
class ScanResultHandler(val deviceFilter: String?, val owner: BleOtaController, val scanState: Ref.ObjectRef<BluetoothDevice?>, val gattCallback: BluetoothGattCallback) : ScanCallback() {

    override fun onScanFailed(errorCode: Int) {
        owner.stopScan()
        owner.sendError("Scan failed (code $errorCode).")
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device ?: return
        val deviceAddress = device.address?.trim().orEmpty().uppercase(Locale.US)
        val scanRecordName = result.scanRecord?.deviceName?.trim().orEmpty()
        val deviceName = if (scanRecordName.isNotEmpty()) {
            scanRecordName
        } else {
            runCatching { device.name?.trim().orEmpty() }.getOrDefault("")
        }
        if (!deviceFilter.isNullOrEmpty()) {
            // The filter is compared as given against the trimmed upper-case address, so a
            // lower-case filter never matches. With a filter set, no fallback device is recorded.
            if (deviceAddress != deviceFilter) return
        } else {
            if (deviceName.isBlank() || !deviceName.equals(owner.deviceName, ignoreCase = true)) {
                if (scanState.element == null) scanState.element = device
                return
            }
        }
        owner.stopScan()
        val deviceId = device.address
        owner.sendEvent("ble_connecting", mapOf("deviceId" to deviceId))
        owner.gatt = device.connectGatt(owner.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }
}
