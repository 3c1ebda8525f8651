// Stands in for the headset in update mode: its advertisement and its GATT server (service ff12), on Robolectric's Bluetooth shadows.
package headset

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import org.robolectric.Shadows.shadowOf

/**
 * The shadows call the app back synchronously inside its own GATT call; a phone calls back later,
 * so every callback is posted to the main looper (which also keeps a write-per-callback transfer
 * from nesting once per frame). A closed GATT gets no more callbacks, as on a phone.
 */
class Headset(val name: String? = "headset") {
    /** Called with each frame written to ff15, after the app has seen the write complete. */
    var onFrame: ((ByteArray) -> Unit)? = null
    /** False: no service to discover, so discoverServices() returns false. Read at connect time. */
    var discoverable = true
    /** False: discoverServices() succeeds but never calls back. */
    var answersDiscovery = true
    /** False: the CCCD write is never confirmed. */
    var answersCccd = true
    /** Non-zero: each connection attempt ends in an error disconnect with this GATT status. */
    var connectError = 0
    /** The write type of the latest frame written to ff15, -1 before any. */
    var writeType = -1
        private set
    /** The latest connection the app opened to this headset. */
    var gatt: BluetoothGatt? = null
        private set

    private val main = Handler(Looper.getMainLooper())
    private val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val notifyChar = BluetoothGattCharacteristic(
        UUID.fromString("0000ff14-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ,
    )
    private val writeChar = BluetoothGattCharacteristic(
        UUID.fromString("0000ff15-0000-1000-8000-00805f9b34fb"),
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private var advertising = false

    init {
        notifyChar.addDescriptor(
            BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
            ),
        )
        service.addCharacteristic(notifyChar)
        service.addCharacteristic(writeChar)
    }

    /** Serves every connectGatt to [device]; the connection completes on the main looper. */
    fun attach(device: BluetoothDevice) {
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            // A headset stops advertising once a phone connects.
            advertising = false
            this.gatt = gatt
            val shadow = shadowOf(gatt)
            val relay = Relay(gatt, shadow.gattCallback)
            shadow.setGattCallback(relay)
            if (discoverable) shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(notifyChar)
            if (connectError != 0) {
                relay.onConnectionStateChange(gatt, connectError, BluetoothProfile.STATE_DISCONNECTED)
            } else {
                shadow.notifyConnection(device.address)
            }
        }
    }

    /**
     * Advertises as [mac] with the ff12 service and [name] every 100 ms to the scans whose filters
     * match, until a phone connects. Results arrive after startScan returns, as on a phone.
     */
    fun advertise(adapter: BluetoothAdapter, mac: String) {
        val record = byteArrayOf(2, 0x01, 0x06, 3, 0x03, 0x12, 0xff.toByte()) +
            (name?.toByteArray()?.let { byteArrayOf((it.size + 1).toByte(), 0x09) + it } ?: byteArrayOf())
        val result = ScanResult(
            adapter.getRemoteDevice(mac),
            ScanRecord.parseFromBytes(record),
            -50,
            SystemClock.elapsedRealtimeNanos(),
        )
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        advertising = true
        main.post(object : Runnable {
            override fun run() {
                if (!advertising) return
                scanner.activeScans
                    .filter { scan -> scan.scanFilters()?.any { it.matches(result) } ?: true }
                    .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
                main.postDelayed(this, 100)
            }
        })
    }

    /** Sends [bytes] as a notification on ff14 of the current connection. */
    fun notify(bytes: ByteArray) {
        val gatt = gatt ?: return
        val app = (shadowOf(gatt).gattCallback as Relay).app
        main.post { if (!shadowOf(gatt).isClosed) app.onCharacteristicChanged(gatt, notifyChar, bytes) }
    }

    private inner class Relay(val gatt: BluetoothGatt, val app: BluetoothGattCallback) : BluetoothGattCallback() {
        private fun later(call: () -> Unit) {
            main.post { if (!shadowOf(gatt).isClosed) call() }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            later { app.onConnectionStateChange(gatt, status, newState) }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (answersDiscovery) later { app.onServicesDiscovered(gatt, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (answersCccd) later { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The characteristic is reused for the next frame, so the bytes are taken now.
            val frame = characteristic.value.copyOf()
            if (characteristic.uuid == writeChar.uuid) writeType = characteristic.writeType
            later {
                app.onCharacteristicWrite(gatt, characteristic, status)
                if (characteristic.uuid == writeChar.uuid) onFrame?.invoke(frame)
            }
        }
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000ff12-0000-1000-8000-00805f9b34fb")
    }
}
