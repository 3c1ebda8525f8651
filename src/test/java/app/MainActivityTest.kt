/*
 * Exercises the FOTA method and event channels the way Dart uses them. Each test starts the app
 * through startApp and calls methods by name on the FOTA channel. It then checks the replies, the
 * ChannelError code and message of refused calls, and the events gathered by listening on the
 * events channel. Bluetooth state and permissions are set through Robolectric shadows before any
 * call that needs them.
 */
package app

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import app.ble.BleOtaController
import java.io.File
import kotlin.concurrent.thread
import messaging.ChannelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowPowerManager
import testing.DartSide
import testing.startApp

private const val FOTA = "example.vendor.headset/fota"
private const val EVENTS = "example.vendor.headset/fota_events"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Gives null when start is accepted and "code: message" when it is refused, so each refusal is
     * checked as one string; any other exception still fails the test.
     */
    private fun startError(dart: DartSide, args: Any?) =
        try { dart.call(FOTA, "start", args); null } catch (e: ChannelError) { "${e.code}: ${e.message}" }

    @Test
    fun startServesCapabilitiesAndNotImplemented() {
        val dart = startApp()
        val caps = dart.call(FOTA, "capabilities") as Map<*, *>
        assertEquals("android", caps["platform"])
        assertEquals(true, caps["supportsOta"])
        // A method the channel does not serve answers with the not-implemented marker rather than
        // an error.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(FOTA, "reboot"))
    }

    @Test
    fun listFotFilesSortsFotFilesOfBothDirs() {
        val flutterDir = File(app.filesDir.parentFile, "app_flutter").apply { mkdirs() }
        listOf(File(app.filesDir, "b.fot"), File(app.filesDir, "a.txt"), File(flutterDir, "a.fot")).forEach { it.writeText("x") }
        val files = startApp().call(FOTA, "listFotFiles")
        // The .txt file is left out, and the expected order holds whether entries are sorted by
        // full path or by file name.
        assertEquals(listOf(File(flutterDir, "a.fot").absolutePath, File(app.filesDir, "b.fot").absolutePath), files)
    }

    @Test
    fun disconnectStopsScanAndReleasesWakeLock() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
        val dart = startApp()
        val firmware = File(app.filesDir, "fw.fot").apply { writeBytes(ByteArray(64)) }
        // With no deviceId the start is accepted and scans for the device, holding a wake lock
        // until disconnect.
        assertEquals(null, dart.call(FOTA, "start", mapOf("filePath" to firmware.path)))
        assertEquals(1, shadowOf(adapter.bluetoothLeScanner).activeScans.size)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(null, dart.call(FOTA, "disconnect"))
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun startArgumentErrors() {
        val dart = startApp()
        val events = dart.listen(EVENTS)
        assertEquals("invalid_args: filePath is required", startError(dart, mapOf("deviceId" to "x")))
        assertEquals("start_failed: OTA file not found at path: /nope.fot", startError(dart, mapOf("filePath" to "/nope.fot")))
        val file = File(app.filesDir, "fw.fot").apply { writeText("x") }
        assertEquals("start_failed: Bluetooth is powered off.", startError(dart, mapOf("filePath" to file.path)))
        // Only the powered-off refusal sends an event; the two argument refusals before it send
        // none.
        assertEquals(listOf(mapOf("type" to "ble_state", "data" to mapOf("state" to "poweredOff"))), events)
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        // The adapter is still off here, yet the message changes, so missing Bluetooth support is
        // checked ahead of the adapter's state.
        assertEquals("start_failed: Bluetooth is not supported on this device.", startError(dart, mapOf("filePath" to file.path)))
    }

    @Test
    fun eventSentOffMainThreadReachesSink() {
        val dart = startApp()
        // A second controller on the engine's messenger takes over both channels.
        val controller = BleOtaController(app, dart.runner)
        val events = dart.listen(EVENTS)
        thread { controller.sendEvent("ble_state", mapOf("state" to "on")) }.join()
        // The event from the worker thread is delivered only through the main looper, so nothing
        // arrives until that looper runs.
        assertTrue(events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(mapOf("type" to "ble_state", "data" to mapOf("state" to "on"))), events)
    }
}
