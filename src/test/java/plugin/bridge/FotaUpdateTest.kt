/*
 * Runs a whole firmware update under Robolectric. A simulated headset on a shadow Bluetooth device
 * answers through ProtocolResponder. The update starts on the fota method channel, and events are
 * collected from the fota_events stream. Each test sets the responder to pause, fail, stay silent
 * or break writes. It then checks the status lines and that the responder's received image matches
 * the firmware byte for byte.
 */
package plugin.bridge

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import headset.Headset
import headset.ProtocolResponder
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import testing.runLoopers
import testing.startApp

@RunWith(RobolectricTestRunner::class)
class FotaUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each byte is i * 7 truncated to a byte, so index 40 gives 280 - 256 = 24. A chunk written
     * twice, skipped or out of place therefore changes the received image.
     */
    private val firmware = ByteArray(3000) { (it * 7).toByte() }
    private lateinit var responder: ProtocolResponder

    /** Runs one update through the method channel; returns its events as "type k=v ..." lines. */
    private fun update(startArgs: Map<String, Any> = emptyMap(), setUp: ProtocolResponder.() -> Unit = {}): List<String> {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val headset = Headset().apply { attach(adapter.getRemoteDevice("C0:FF:EE:00:00:01")) }
        responder = ProtocolResponder(headset, firmware.size).apply(setUp)
        val file = File(app.filesDir, "fw.fot").apply { writeBytes(firmware) }
        val dart = startApp()
        val events = dart.listen("example.vendor.headset/fota_events")
        dart.call("example.vendor.headset/fota", "start", mapOf("filePath" to file.path, "deviceId" to "C0:FF:EE:00:00:01") + startArgs)
        // The condition given to runLoopers holds once a line starts with an END prefix: success,
        // a failure with any code, or an error event.
        runLoopers { events.any { e -> line(e).let { l -> END.any(l::startsWith) } } }
        return events.map(::line)
    }

    /**
     * Turns an event map into its type followed by the data entries as k=v, in the data map's
     * iteration order, so the expected strings depend on that order.
     */
    private fun line(event: Any?): String = (event as Map<*, *>).let { e ->
        (listOf(e["type"]) + (e["data"] as Map<*, *>).map { (k, v) -> "$k=$v" }).joinToString(" ")
    }

    /** The update's own events, progress left out. */
    private fun List<String>.ota() = filter { it.startsWith("device_info") || it.startsWith("status") && !it.contains("updating") }

    @Test
    fun updateRunsToSuccessWithProgressAndDeviceInfo() {
        val lines = update()
        assertEquals(
            listOf(
                "device_info type=version value=4611 display=1.2.0.3",
                "device_info type=channel value=left",
                "device_info type=tws isTws=true isTwsConnected=true",
                "status state=ready",
                "status state=start",
                "status state=success",
            ),
            lines.ota(),
        )
        // Percent values come from each updating status line; being equal to their sorted copy
        // means they never go down.
        val progress = lines.filter { it.contains("updating") }.map { it.split("progress=")[1].substringBefore(' ').toInt() }
        assertEquals(progress.sorted(), progress)
        assertEquals(100, progress.last())
        assertArrayEquals(firmware, responder.image.toByteArray())
        // The latest wake lock is no longer held once the update has ended.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun noResponseWritesCarryTheWholeImage() {
        assertEquals("status state=success", update(mapOf("androidPreferWriteNoResponse" to true)).ota().last())
        assertArrayEquals(firmware, responder.image.toByteArray())
    }

    @Test
    fun deviceStatusesPauseContinueFailAndLoseTws() {
        // Paused after the first window, the transfer resumes where the headset stopped.
        assertEquals(
            listOf("ready", "start", "pause", "continue", "success").map { "status state=$it" },
            update { interrupt = 0xFD }.ota().drop(3),
        )
        assertArrayEquals(firmware, responder.image.toByteArray())
        // 0x85 is -123 as a signed byte.
        assertEquals("status state=fail code=-123", update { interrupt = 0x85 }.last())
        // 0x80 fails with code 4100 and is followed by one more device_info line reporting TWS as
        // not connected.
        assertEquals(
            listOf("status state=fail code=4100", "device_info type=tws isTws=true isTwsConnected=false"),
            update { interrupt = 0x80 }.takeLast(2),
        )
    }

    @Test
    fun refusalSilenceAndFailingWritesEndTheUpdate() {
        // Codes of errors found on the phone: 0x1000 + the ResponseStatus ordinal.
        assertEquals("status state=fail code=4097", update { refuseMd5 = true }.last())
        // A silent headset fails before any device info or ready status, so the filtered list
        // holds only the failure.
        assertEquals(listOf("status state=fail code=4098"), update { silent = true }.ota())
        // A write that keeps failing ends with an error event rather than a fail status.
        assertEquals("error message=Failed to write OTA data.", update { failWrites = true }.last())
    }

    @Test
    fun writesFailingOnceEachAreRetriedEachTime() {
        assertEquals("status state=success", update { flakyWrites = true }.ota().last())
        assertArrayEquals(firmware, responder.image.toByteArray())
    }

    companion object {
        /**
         * Prefixes marking the last event of an update; "status state=fail" also matches lines
         * that carry a code.
         */
        val END = listOf("status state=success", "status state=fail", "error")
    }
}
