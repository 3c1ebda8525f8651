package example

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import headset.Headset
import headset.ProtocolResponder
import java.io.File
import messaging.ChannelError
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.runLoopers
import testing.startApp

/**
 * The app against the headset stand-in, with this class playing the Dart side:
 * `mvn -q test -Dtest=FotaExample -Dfirmware=PATH [-Ddevice=MAC]`. Without -Ddevice the headset
 * advertises and the app finds it by scanning.
 */
@RunWith(RobolectricTestRunner::class)
class FotaExample {
    @Test
    fun update() {
        val firmware = File(System.getProperty("firmware") ?: error("-Dfirmware=PATH is required"))
        val device = System.getProperty("device")
        val dart = startApp()

        // As a user would: Bluetooth on, the permissions granted.
        val app = RuntimeEnvironment.getApplication()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val headset = Headset()
        ProtocolResponder(headset, firmware.length().toInt())
        val mac = device?.trim()?.uppercase() ?: "C0:FF:EE:00:00:01"
        headset.attach(adapter.getRemoteDevice(mac))
        if (device == null) headset.advertise(adapter, mac)

        val events = dart.listen("example.vendor.headset/fota_events")
        var printed = 0
        fun printEvents() = events.drop(printed).forEach { println("event: $it"); printed++ }
        // An error reply is printed like any other; the result tells whether the call succeeded.
        fun call(method: String, args: Any? = null): Boolean {
            val reply = try { dart.call("example.vendor.headset/fota", method, args) } catch (e: ChannelError) {
                println("$method: error ${e.code}: ${e.message}")
                return false
            }
            println("$method: $reply")
            return true
        }

        call("capabilities")
        call("listFotFiles")
        // The update ends in a final status or an error event; a refused start sends none.
        if (call("start", mapOf("filePath" to firmware.absolutePath, "deviceId" to device))) {
            runLoopers(limitMs = 600_000) {
                printEvents()
                events.any { it is Map<*, *> && (it["type"] == "error" || (it["data"] as? Map<*, *>)?.get("state") in setOf("success", "wait_finish", "fail")) }
            }
        }
        call("disconnect")
        printEvents()
    }
}
