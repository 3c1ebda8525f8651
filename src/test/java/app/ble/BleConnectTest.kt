/*
 * Checks how start connects, using Headset objects attached to the adapter's remote devices and a
 * main looper whose clock each test advances by exact amounts. Each start writes a 64-byte
 * firmware file, clears the collected events and runs only the tasks already due. Later idle calls
 * can then reach each timed step on its exact millisecond. Assertions read the ble_connecting,
 * ble_scanning, ble_ready and error events sent on the events channel.
 */
package app.ble

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import headset.Headset
import java.io.File
import java.time.Duration
import messaging.ChannelError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager
import testing.DartSide
import testing.runLoopers
import testing.startApp

/** `start` through the method channel up to ble_ready, against the headset stand-in. */
@RunWith(RobolectricTestRunner::class)
class BleConnectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * Created with the test instance, so a headset answers at MAC in every test, and flags set on
     * it before start decide how it behaves.
     */
    private val headset = Headset().also { it.attach(adapter.getRemoteDevice(MAC)) }
    private lateinit var dart: DartSide
    private lateinit var events: MutableList<Any?>

    @Before
    fun setUp() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        dart = startApp()
        events = dart.listen("example.vendor.headset/fota_events")
    }

    private fun start(deviceId: String?, vararg extra: Pair<String, Any?>) {
        val file = File(app.filesDir, "fw.fot").apply { writeBytes(ByteArray(64)) }
        events.clear()
        dart.call("example.vendor.headset/fota", "start", mapOf("filePath" to file.path, "deviceId" to deviceId, *extra))
        idle(0)
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then; zero runs only what
     * is already due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun data(type: String) =
        events.map { it as Map<*, *> }.filter { it["type"] == type }.map { it["data"] as Map<*, *>? }

    /**
     * singleOrNull gives null both for none and for several, so an expected message or reason also
     * proves there was exactly one such event.
     */
    private fun error() = data("error").singleOrNull()?.get("message")

    private fun ready() = data("ble_ready").singleOrNull()?.get("reason")

    @Test
    fun directByMacAndNonMacFallsBackToScan() {
        // The spaces are trimmed and the letters upper-cased, so this id reaches MAC directly, and
        // ready follows 200 ms later.
        start(" aa:bb:cc:dd:ee:01 ")
        assertEquals(listOf(mapOf("deviceId" to MAC, "direct" to true)), data("ble_connecting"))
        idle(200)
        assertEquals("descriptor_write", ready())

        start("headset-1")
        // An id that is not a MAC address makes the app scan instead of connecting.
        assertEquals(1, data("ble_scanning").size)
        assertEquals(0, data("ble_connecting").size)
    }

    @Test
    fun scanConnectsHeadsetKeepsOtherForTimeoutOrFails() {
        val other = Headset("speaker").also { it.attach(adapter.getRemoteDevice(OTHER)) }
        other.advertise(adapter, OTHER)
        headset.advertise(adapter, MAC)
        start(null)
        idle(100)
        // Both devices advertise, but within 100 ms only the headset is connected, with no
        // fallback flag.
        assertEquals(listOf(mapOf("deviceId" to MAC)), data("ble_connecting"))
        idle(200)
        assertEquals("descriptor_write", ready())

        // The headset stopped advertising when it connected: the other device is kept until the timeout.
        start(null)
        idle(14_999)
        assertEquals(0, data("ble_connecting").size)
        idle(1)
        // The other device is connected only when the 15 s scan timeout fires, and it is marked as
        // a fallback.
        assertEquals(listOf(mapOf("deviceId" to OTHER, "fallback" to true)), data("ble_connecting"))
        idle(200)
        assertEquals("descriptor_write", ready())

        // Neither advertises any more: nothing is found.
        start(null)
        idle(15_000)
        // With no candidate, the timeout ends the start with an error.
        assertTrue((error() as String).startsWith("扫描超时"))

        // A nameless device seen after the fallback is not connected to either.
        other.advertise(adapter, OTHER)
        Headset(null).advertise(adapter, NAMELESS)
        start(null)
        idle(14_999)
        assertEquals(0, data("ble_connecting").size)
    }

    @Test
    fun gattErrorReconnectsThreeTimesThenGivesUp() {
        headset.connectError = 133
        start(MAC)
        // Each failed connect schedules the next one 500 ms later than the one before (500, 1000,
        // then 1500 ms). The event must be absent one millisecond early and present right on time.
        for (delay in listOf(500L, 1000L, 1500L)) {
            val before = data("ble_connecting").size
            idle(delay - 1)
            assertEquals(before, data("ble_connecting").size)
            idle(1)
            assertEquals(before + 1, data("ble_connecting").size)
        }
        // The first connect carries no retry number, and the failure of the third retry ends the
        // start.
        assertEquals(listOf(null, 1, 2, 3), data("ble_connecting").map { it!!["retry"] })
        assertEquals("BLE connect failed (giving up after 3 retries).", error())
    }

    @Test
    fun discoveryRetriesWithinBudgetThenResetsAndWatchdogReconnects() {
        // Calls at 200, 450, 700 and 950 ms after connecting: the first plus retryBudget retries.
        headset.discoverable = false
        start(MAC)
        idle(949)
        assertEquals(null, error())
        idle(1)
        // The error appears only with the last refused call, and the handle is closed along with
        // it.
        assertEquals("discoverServices() returned false.", error())
        assertTrue(shadowOf(headset.gatt).isClosed)

        headset.discoverable = true
        headset.answersDiscovery = false
        start(MAC)
        val first = headset.gatt
        // Discovery is never answered, so the watchdog fires 8200 ms after start. Answering is
        // switched on just before that so the reconnect can succeed.
        idle(8199)
        assertEquals(1, data("ble_connecting").size)
        headset.answersDiscovery = true
        idle(1)
        assertTrue(shadowOf(first).isClosed)
        idle(500)
        // The reconnect comes 500 ms after the watchdog, numbered as the first retry, and reaches
        // ready 200 ms later.
        assertEquals(1, data("ble_connecting")[1]!!["retry"])
        idle(200)
        assertEquals("descriptor_write", ready())
    }

    @Test
    fun cccdWatchdogRetriesThenFallsBackAndEarlyNotificationMakesReady() {
        // Written at 200 ms and again at each 12 s timeout, maxCccdRetries times, then ready.
        headset.answersCccd = false
        start(MAC)
        // 48200 ms is 200 plus four 12 s timeouts: three retried writes, then the fourth timeout
        // falls back to ready.
        idle(48_199)
        assertEquals(null, ready())
        idle(1)
        assertEquals("cccd_timeout_fallback", ready())

        start(MAC)
        idle(200)
        assertEquals(null, ready())
        // A notification that arrives while the descriptor write is unanswered makes the
        // connection ready at once.
        headset.notify(byteArrayOf(0))
        idle(0)
        assertEquals("notify_v2_before_descriptor_write", ready())
    }

    @Test
    fun connectWithoutPermissionIsDeniedAndReset() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        start(MAC)
        assertEquals("Bluetooth permission denied.", error())
        // Without BLUETOOTH_CONNECT the handle is closed as well as the error being sent.
        assertTrue(shadowOf(headset.gatt).isClosed)

        // connectGatt itself refuses: the start fails and lets the wake lock go.
        shadowOf(adapter.getRemoteDevice(MAC)).setShouldThrowSecurityExceptions(true)
        assertThrows(ChannelError::class.java) { start(MAC) }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun writeWithoutResponseByArgumentOrVendor() {
        // Attaches a fresh Headset at MAC, starts, and waits until that headset records the write
        // type of the first frame it receives.
        fun writeTypeOfFirstFrame(vararg extra: Pair<String, Any?>): Int {
            val h = Headset().also { it.attach(adapter.getRemoteDevice(MAC)) }
            start(MAC, *extra)
            runLoopers { h.writeType != -1 }
            return h.writeType
        }
        assertEquals(WRITE_TYPE_DEFAULT, writeTypeOfFirstFrame())
        assertEquals(WRITE_TYPE_NO_RESPONSE, writeTypeOfFirstFrame("androidPreferWriteNoResponse" to true))
        ShadowBuild.setManufacturer("Xiaomi")
        // A vendor name from the manufacturer forces write-without-response even when the argument
        // asks against it, and the capitalised name still matches.
        assertEquals(WRITE_TYPE_NO_RESPONSE, writeTypeOfFirstFrame("androidPreferWriteNoResponse" to false))
    }

    private companion object {
        const val MAC = "AA:BB:CC:DD:EE:01"
        const val OTHER = "AA:BB:CC:DD:EE:02"
        const val NAMELESS = "AA:BB:CC:DD:EE:03"
    }
}
