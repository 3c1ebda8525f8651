/*
 * Checks the provider variant of PluginDispatcher, whose last constructor argument picks what
 * get() builds from the three providers given. Also checks the disconnect variant, which closes
 * the GATT and marks the connection tag. Scanner choice depends on Build.VERSION.SDK_INT, so the
 * test sets it between calls.
 */
package plugin.bridge

import android.bluetooth.BluetoothAdapter
import android.os.Build
import ble.*
import channels.LazyHolder
import codec.ValueProvider
import components.*
import core.ConnectionTag
import emitters.Emitter
import emulation.ScanEmulator
import inject.InstanceHolder
import operations.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.util.ReflectionHelpers.setStaticField
import providers.Factory
import reactive.WorkScheduler
import scan.*
import wrappers.*

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    // A Robolectric BluetoothGatt for a fixed remote device, shared by the GATT builders and the
    // disconnect checks.
    private val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))

    @Test
    fun getBuildsWhatItsKindNames() {
        val matcher = ScanMatcher()
        val setup = PluginDispatcher(Factory { ScanEmulator() }, Factory { ScanSettingsAdapter() }, MatcherProvider { matcher }, 19)
        val middle = object : Scanner {}
        val current = object : Scanner {}
        val scanners = PluginDispatcher(setup, ScannerProvider { middle }, ScannerProvider { current }, 13)
        // At the default test SDK level the last scanner provider wins.
        assertSame(current, scanners.get())
        // Robolectric resets Build.VERSION per test.
        setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        assertSame(middle, scanners.get())
        setStaticField(Build.VERSION::class.java, "SDK_INT", 20)
        // At 20 neither scanner is used; get() builds from the setup dispatcher, whose result is a
        // ScanSetup carrying the matcher.
        assertSame(matcher, (scanners.get() as ScanSetup).matcher)
        val auto = object : ConnectionStrategy {}
        val direct = object : ConnectionStrategy {}
        for ((flag, expected) in listOf(true to auto, false to direct)) {
            // Kind 14 reads the held flag: true picks the first strategy, false the second.
            assertSame(expected, PluginDispatcher(InstanceHolder(flag), StrategyProvider { auto }, StrategyProvider { direct }, 14).get())
        }
        val radio = RadioComponent()
        // Kinds 15, 16 and 18 wrap the built helper around the object from their second provider;
        // the test checks only that object.
        val adapter = PluginDispatcher(Factory { AdapterWrapper() }, LazyHolder { radio }, Factory { WorkScheduler() }, 15).get()
        assertSame(radio, (adapter as AdapterSession).radio)
        val session = PluginDispatcher(Factory { CallbackWrapper() }, Factory { gatt }, ValueProvider { OperationTimeout() }, 16).get()
        assertSame(gatt, (session as GattSession).gatt)
        val writer = PluginDispatcher(Factory { GattCallback() }, Factory { gatt }, ComponentProvider { OperationScheduler() }, 18).get()
        assertSame(gatt, (writer as GattWriter).gatt)
    }

    @Test
    fun disconnectObserverReportsDisconnectedOnBothPaths() {
        var completions = 0
        val tags = List(2) { ConnectionTag() }
        // On success the GATT is closed, the tag is marked disconnected and the emitter is
        // completed.
        PluginDispatcher(DisconnectAction(), Emitter { completions++ }, tags[0]).onSuccess(gatt)
        assertTrue(shadowOf(gatt).isClosed)
        // An error has no GATT to close but still counts as disconnected.
        PluginDispatcher(DisconnectAction(), Emitter { completions++ }, tags[1]).onError(Exception("busy"))
        assertTrue(tags.all { it.disconnected } && completions == 2)
    }
}
