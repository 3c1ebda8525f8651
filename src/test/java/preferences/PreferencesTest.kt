/*
 * Tests the shared-preferences API two ways: through messages sent from the Dart side over a
 * started app's DartRunner, and through PluginDispatcher methods called directly with a
 * PreferencesOptions. The direct calls and stored share the app's default preferences file, so the
 * tests can plant values of types the API does not write and then check what it exposes or leaves
 * behind. The last test builds a dispatcher from a flow of maps and collects it.
 */
package preferences

import codec.ListEncoder
import core.ValueKey
import engine.DartRunner
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import messaging.DefaultMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugin.bridge.PluginDispatcher
import testing.startApp

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = PluginDispatcher(DartRunner(), app, ListEncoder(0))
    /**
     * A null file name selects the default file, the same one stored opens, as
     * fileNameOptionPicksTheFile confirms.
     */
    private val file = PreferencesOptions(null)
    /**
     * Android's default preferences file is the package name plus _preferences; mode 0 is
     * MODE_PRIVATE.
     */
    private val stored = app.getSharedPreferences(app.packageName + "_preferences", 0)
    /**
     * A string value that begins with this prefix is reported as a JSON-encoded list, not a plain
     * string.
     */
    private val listPrefix = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"

    @Test
    fun dartSetsAndGetsThroughMessenger() {
        // Messages go to the handlers the started app registered on its engine's runner.
        val runner = startApp().runner
        fun call(method: String, vararg args: Any?): Any? {
            var reply: Any? = null
            // The arguments travel as one list, with listOf(null) appended where the direct calls
            // pass file.
            val message = DefaultMessageCodec.INSTANCE.encodeMessage(listOf(*args, listOf(null)))
            // DartRunner delivers synchronously, so reply is set before call returns.
            runner.sendFromDart("dev.flutter.pigeon.shared_preferences.PreferencesApi.$method", message) {
                reply = DefaultMessageCodec.INSTANCE.decodeMessage(it)
            }
            return reply
        }
        // A success reply wraps the result in a one-element list, so a setter answers
        // listOf(null).
        assertEquals(listOf(null), call("setString", "name", "headset"))
        assertEquals(listOf("headset"), call("getString", "name"))
        call("setLong", "count", 3)
        // The Int 3 is read back as a Long.
        assertEquals(listOf(3L), call("getLong", "count"))
        call("setStringList", "list", listOf("a", "b"))
        assertEquals(listOf(listOf("a", "b")), call("getStringList", "list"))
        // The result's fields come back as a list: a null JSON value and type code 0.
        assertEquals(listOf(listOf(null, 0)), call("getStringListResult", "list"))
        // A call that throws answers with an error list.
        assertEquals("ClassCastException", (call("getDouble", "name") as List<*>)[0])
    }

    @Test
    fun typedValues() {
        api.setBool("b", false, file)
        // This value does not fit in an Int, so the check shows the full Long survives.
        api.setLong("l", 1L shl 40, file)
        api.setDouble("d", 2.5, file)
        stored.edit().putInt("old", 7).commit()
        assertEquals(false, api.getBool("b", file))
        assertEquals(1L shl 40, api.getLong("l", file))
        // An Int written by other code is widened to a Long by getLong.
        assertEquals(7L, api.getLong("old", file))
        // The delta of 0.0 requires an exact match.
        assertEquals(2.5, api.getDouble("d", file)!!, 0.0)
        assertNull(api.getString("none", file))
        assertNull(api.getLong("none", file))
    }

    @Test
    fun stringLists() {
        // A colon, an empty entry, a comma and a non-ASCII letter must all round-trip without
        // splitting or merging entries.
        val list = listOf("a:1", "", "ü,x")
        api.setStringList("p", list, file)
        assertEquals(list, api.getStringList("p", file))
        assertEquals(StringListLookupType.PLATFORM_ENCODED, api.getStringListResult("p", file)!!.type)

        val json = "$listPrefix![\"x\"]"
        api.setEncodedStringList("j", json, file)
        // A JSON-encoded list is not decoded: getStringList gives null, and getStringListResult
        // returns the raw string.
        assertNull(api.getStringList("j", file))
        val result = api.getStringListResult("j", file)!!
        assertEquals(StringListLookupType.JSON_ENCODED, result.type)
        assertEquals(json, result.jsonEncodedValue)

        api.setString("s", "plain", file)
        assertNull(api.getStringList("s", file))
        // A plain string is not a list; it is reported as UNEXPECTED_STRING rather than as null.
        assertEquals(StringListLookupType.UNEXPECTED_STRING, api.getStringListResult("s", file)!!.type)

        assertNull(api.getStringList("none", file))
        // Only a missing key gives a null result.
        assertNull(api.getStringListResult("none", file))
    }

    @Test
    fun allKeysAndClearWithAllowList() {
        api.setString("s", "v", file)
        api.setDouble("d", 1.5, file)
        api.setStringList("l", listOf("x"), file)
        // A float written by other native code is not a value this API exposes.
        stored.edit().putFloat("f", 1f).commit()
        // With a null allow list, every exposed value is returned, but the float is left out.
        assertEquals(mapOf("s" to "v", "d" to 1.5, "l" to listOf("x")), api.getAll(null, file))
        // An allow list keeps only its keys, and f still drops out.
        assertEquals(mapOf("s" to "v"), api.getAll(listOf("s", "f"), file))
        assertEquals(setOf("s", "d"), api.getKeys(listOf("s", "d", "f"), file).toSet())
        api.clear(listOf("s"), file)
        assertEquals(setOf("d", "l"), api.getKeys(null, file).toSet())
        api.clear(null, file)
        assertEquals(emptyList<String>(), api.getKeys(null, file))
        // clear(null) removes only exposed entries, so the float stays in the file.
        assertEquals(setOf("f"), stored.all.keys)
    }

    @Test
    fun fileNameOptionPicksTheFile() {
        api.setString("k", "other", PreferencesOptions("other_file"))
        api.setString("k", "default", file)
        assertEquals("other", app.getSharedPreferences("other_file", 0).getString("k", null))
        assertEquals("default", stored.getString("k", null))
        assertEquals("other", api.getString("k", PreferencesOptions("other_file")))
    }

    @Test
    fun collectEmitsTheMappedValueOfOneKey() {
        // The second map has no k, so the mapper receives null and null is emitted.
        val source = flowOf(mapOf("k" to 1, "x" to 2), mapOf("x" to 3), mapOf("k" to 4))
        val flow = PluginDispatcher(source, ValueKey("k"), PreferenceMapper { it?.let { "v$it" } }, 10)
        assertEquals(listOf("v1", null, "v4"), runBlocking { flow.toList() })
    }
}
