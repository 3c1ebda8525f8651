/*
 * Drives an OTA link through connection, service discovery, enabling notifications on the data
 * characteristic, and readiness, reporting each step through sendEvent and failures through
 * sendError. State lives on the controller: retry counters, the pending timeouts in
 * connectRetryTask and gattTimeoutTask, and the notifyEnabled and ready flags. A timeout is
 * removed from callbackHandler before it is replaced and once its stage answers. Notification
 * payloads and successful control writes are passed on as runnables posted to owner.handler.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Build

import androidx.datastore.preferences.protobuf.CompatHelpers

/**
 * OTA 连接的 GATT 回调；[owner] 为所属的 [BleOtaController]。
 */
class GattCallbackHandler(val owner: BleOtaController) : BluetoothGattCallback() {

    companion object {
        /** 重新安排服务发现超时后调用 discoverServices()，返回 false 时在次数内延迟重试。 */
        @JvmStatic
        fun discoverServicesWithRetry(controller: BleOtaController, callbacks: GattCallbackHandler, gatt: BluetoothGatt) {
            // Only one discovery timeout is pending at a time. The new one fires 8 seconds after
            // the latest attempt, and onServicesDiscovered cancels it.
            controller.connectRetryTask?.let(controller.callbackHandler::removeCallbacks)
            controller.callbackHandler.postDelayed(TimeoutRunnable(controller, 3).also { controller.connectRetryTask = it }, 8000L)
            val ok = runCatching { gatt.discoverServices() }.getOrDefault(false)
            controller.sendEvent("debug", mapOf("step" to "discover_services_called", "ok" to ok, "attempt" to controller.retryCount))
            if (!ok) {
                // retryCount is reset to 0 on connect. With retryBudget 2, the first two failures
                // schedule a retry 250 ms later, and the third (count 3) reports an error and
                // resets the connection. A budget of N allows N+1 calls in all.
                controller.retryCount++
                if (controller.retryCount <= controller.retryBudget) {
                    controller.handler.postDelayed(RetryRunnable(controller, callbacks, gatt, 1), 250L)
                } else {
                    controller.sendError("discoverServices() returned false.")
                    controller.resetConnection()
                }
            }
        }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        if (characteristic.uuid != owner.dataUuid) return
        val value = characteristic.value ?: return
        owner.sendEvent(
            "debug",
            mapOf(
                "step" to "notify",
                "bytes" to value.size,
            ),
        )
        // notifyEnabled true while ready is false means notifications were requested but the
        // descriptor write is unconfirmed, so an arriving notification is taken as proof that they
        // work. Clearing the flag first makes this fallback run once, and onDescriptorWrite clears
        // it as well.
        if (owner.notifyEnabled && !owner.ready) {
            owner.notifyEnabled = false
            owner.gattTimeoutTask?.let(owner.callbackHandler::removeCallbacks)
            owner.gattTimeoutTask = null
            owner.sendEvent(
                "debug",
                mapOf("step" to "ble_ready_fallback", "reason" to "notify_received_before_descriptor_write"),
            )
            owner.onReady(gatt, "notify_before_descriptor_write")
        }
        // The bytes are passed to owner.handler, with 0 here and 1 in the three-argument overload.
        owner.handler.post(NotifyRunnable(owner, value, 0))
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        if (characteristic.uuid != owner.controlUuid) return
        owner.sendEvent(
            "debug",
            mapOf(
                "step" to "write",
                "status" to status,
            ),
        )
        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.sendError("Write failed.")
            return
        }
        // A follow-up is scheduled only after a successful control write while no scan is active.
        if (!owner.scanActive) {
            owner.handler.post(TimeoutRunnable(owner, 2))
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // On Android 12 and later, a missing BLUETOOTH_CONNECT permission ends the attempt before
        // any gatt call is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            CompatHelpers.checkSelfPermission(
                owner.context,
                Manifest.permission.BLUETOOTH_CONNECT,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            owner.sendError("Bluetooth permission denied.")
            owner.resetConnection()
            return
        }
        owner.sendEvent(
            "debug",
            mapOf(
                "step" to "connection_state",
                "status" to status,
                "newState" to newState,
            ),
        )
        if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
            runCatching { gatt.disconnect() }
            runCatching { gatt.close() }
            // owner.gatt is cleared only when it is this instance, so a newer connection is not
            // dropped.
            if (owner.gatt == gatt) {
                owner.gatt = null
            }
            owner.connectRetryTask?.let(owner.callbackHandler::removeCallbacks)
            owner.connectRetryTask = null
            // Both branches pass the same kind of reason text; e.g. status 133 gives
            // "gatt_error_133" and status 8 gives "gatt_error_8".
            if (status == 133) {
                owner.retryConnect("gatt_error_133")
                return
            }
            owner.retryConnect("gatt_error_$status")
            return
        }
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                val deviceId = gatt.device.address
                owner.sendEvent("ble_connected", mapOf("deviceId" to deviceId))
                // Resetting retryCount gives discoverServicesWithRetry its full budget. The
                // RetryRunnable runs 200 ms later.
                owner.retryCount = 0
                owner.handler.postDelayed(RetryRunnable(owner, this, gatt, 0), 200L)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // A clean disconnect cancels the discovery timeout and releases the wake lock, but
                // it neither closes this gatt nor clears owner.gatt.
                owner.connectRetryTask?.let(owner.callbackHandler::removeCallbacks)
                owner.connectRetryTask = null
                owner.releaseWakeLock()
                val deviceId = gatt.device.address
                owner.sendEvent("ble_disconnected", mapOf("deviceId" to deviceId))
            }
        }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // The descriptor timeout and notifyEnabled are cleared for any descriptor, but only a
        // write to descriptorUuid decides readiness.
        owner.gattTimeoutTask?.let(owner.callbackHandler::removeCallbacks)
        owner.gattTimeoutTask = null
        owner.notifyEnabled = false
        owner.sendEvent(
            "debug",
            mapOf(
                "step" to "descriptor_write",
                "uuid" to descriptor.uuid.toString(),
                "status" to status,
            ),
        )
        if (descriptor.uuid == owner.descriptorUuid) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                owner.onReady(gatt, "descriptor_write")
            } else {
                owner.sendError("Enable notifications failed.")
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        // Discovery has answered, so its 8-second timeout is cancelled even when the status is a
        // failure.
        owner.connectRetryTask?.let(owner.callbackHandler::removeCallbacks)
        owner.connectRetryTask = null
        owner.sendEvent(
            "debug",
            mapOf(
                "step" to "services_discovered",
                "status" to status,
            ),
        )
        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.sendError("Service discovery failed.")
            return
        }
        val service = gatt.getService(owner.serviceUuid)
        if (service == null) {
            owner.sendError("未发现 FF12 升级服务（设备可能未进入升级模式，或固件不支持该服务）。")
            return
        }
        // Both characteristics are stored before the null check, so after a failure the owner may
        // still hold one of them.
        owner.notifyCharacteristic = service.getCharacteristic(owner.dataUuid)
        owner.writeCharacteristic = service.getCharacteristic(owner.controlUuid)
        val notify = owner.notifyCharacteristic
        val write = owner.writeCharacteristic
        if (notify == null || write == null) {
            owner.sendError("OTA characteristics not found on device.")
            return
        }
        // Resetting these before enableNotifications makes a repeated discovery start the
        // notification stage afresh.
        owner.ready = false
        owner.notifyEnabled = false
        owner.cccdRetry = 0
        owner.sendEvent(
            "debug",
            mapOf(
                "step" to "char_props",
                "notifyProps" to notify.properties,
                "writeProps" to write.properties,
            ),
        )
        owner.enableNotifications(gatt)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid != owner.dataUuid) return
        owner.sendEvent("debug", mapOf("step" to "notify_v2", "bytes" to value.size))
        // This is the same once-only readiness fallback as in the two-argument overload, with the
        // bytes passed in rather than read from characteristic.value.
        if (owner.notifyEnabled && !owner.ready) {
            owner.notifyEnabled = false
            owner.gattTimeoutTask?.let(owner.callbackHandler::removeCallbacks)
            owner.gattTimeoutTask = null
            owner.sendEvent("debug", mapOf("step" to "ble_ready_fallback", "reason" to "notify_received_before_descriptor_write_v2"))
            owner.onReady(gatt, "notify_v2_before_descriptor_write")
        }
        owner.handler.post(NotifyRunnable(owner, value, 1))
    }
}
