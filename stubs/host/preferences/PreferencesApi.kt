// Stand-in for the shared-preferences plugin's generated Dart <-> platform API (interface and channel set-up).
package preferences

import java.io.IOException
import messaging.DefaultMessageCodec
import messaging.Messenger

interface PreferencesApi {
    fun getBool(key: String, options: PreferencesOptions): Boolean?

    fun setBool(key: String, value: Boolean, options: PreferencesOptions)

    fun getString(key: String, options: PreferencesOptions): String?

    fun setString(key: String, value: String, options: PreferencesOptions)

    fun getLong(key: String, options: PreferencesOptions): Long?

    fun setLong(key: String, value: Long, options: PreferencesOptions)

    fun getDouble(key: String, options: PreferencesOptions): Double?

    fun setDouble(key: String, value: Double, options: PreferencesOptions)

    fun getStringList(key: String, options: PreferencesOptions): ArrayList<String>?

    @Throws(IOException::class)
    fun setStringList(key: String, value: List<String>, options: PreferencesOptions)

    fun setEncodedStringList(key: String, value: String, options: PreferencesOptions)

    fun getStringListResult(key: String, options: PreferencesOptions): StringListResult?

    fun getAll(allowList: List<String>?, options: PreferencesOptions): Map<String, Any>

    fun getKeys(allowList: List<String>?, options: PreferencesOptions): List<String>

    fun clear(allowList: List<String>?, options: PreferencesOptions)

    companion object {
        /**
         * One message channel per call, "dev.flutter.pigeon.<name>.PreferencesApi.<method>". Dart sends
         * the argument list; the reply is [result] or, when the call throws, [error class, message, null].
         * A null api unregisters every channel.
         */
        @JvmStatic
        fun setUp(messenger: Messenger, api: PreferencesApi?, name: String) {
            // Options travel as [fileName], the way Dart encodes the class.
            fun options(value: Any?) = PreferencesOptions((value as List<*>)[0] as String?)
            @Suppress("UNCHECKED_CAST")
            val calls = mapOf<String, (PreferencesApi, List<Any?>) -> Any?>(
                "getBool" to { a, args -> a.getBool(args[0] as String, options(args[1])) },
                "setBool" to { a, args -> a.setBool(args[0] as String, args[1] as Boolean, options(args[2])) },
                "getString" to { a, args -> a.getString(args[0] as String, options(args[1])) },
                "setString" to { a, args -> a.setString(args[0] as String, args[1] as String, options(args[2])) },
                "getLong" to { a, args -> a.getLong(args[0] as String, options(args[1])) },
                // The codec hands small ints back as Int.
                "setLong" to { a, args -> a.setLong(args[0] as String, (args[1] as Number).toLong(), options(args[2])) },
                "getDouble" to { a, args -> a.getDouble(args[0] as String, options(args[1])) },
                "setDouble" to { a, args -> a.setDouble(args[0] as String, args[1] as Double, options(args[2])) },
                "getStringList" to { a, args -> a.getStringList(args[0] as String, options(args[1])) },
                "setStringList" to { a, args ->
                    a.setStringList(args[0] as String, args[1] as List<String>, options(args[2]))
                },
                "setEncodedStringList" to { a, args ->
                    a.setEncodedStringList(args[0] as String, args[1] as String, options(args[2]))
                },
                // The result travels as [jsonEncodedValue, type index], the index being Dart's enum value.
                "getStringListResult" to { a, args ->
                    a.getStringListResult(args[0] as String, options(args[1]))
                        ?.let { listOf(it.jsonEncodedValue, it.type.ordinal) }
                },
                "getAll" to { a, args -> a.getAll(args[0] as List<String>?, options(args[1])) },
                "getKeys" to { a, args -> a.getKeys(args[0] as List<String>?, options(args[1])) },
                "clear" to { a, args -> a.clear(args[0] as List<String>?, options(args[1])) },
            )
            for ((method, call) in calls) {
                val channel = "dev.flutter.pigeon.$name.PreferencesApi.$method"
                if (api == null) {
                    messenger.setHandler(channel, null)
                    continue
                }
                messenger.setHandler(channel) { message, reply ->
                    val codec = DefaultMessageCodec.INSTANCE
                    val wrapped = try {
                        // Setters answer [null].
                        listOf(call(api, codec.decodeMessage(message) as List<Any?>).takeUnless { it == Unit })
                    } catch (e: Exception) {
                        // Pigeon's generated code catches any Throwable and sends the exception's
                        // toString and a cause-and-stack-trace string in the last two slots; here
                        // only exceptions are caught, and the reply carries the bare message and
                        // null.
                        listOf(e.javaClass.simpleName, e.message, null)
                    }
                    reply.reply(codec.encodeMessage(wrapped))
                }
            }
        }
    }
}
