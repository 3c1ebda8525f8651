// Stand-in for the shared-preferences plugin's helpers: allow-list check and decoding of stored values.
package preferences

import codec.ListEncoder

object PreferenceUtils {
    /**
     * Only the kinds of value this API writes (and the ints older versions wrote) are visible; other
     * native code may keep floats or string sets in the same file, and those are left alone.
     */
    @JvmStatic
    fun isAllowed(key: String, value: Any?, allowList: Set<String>?): Boolean {
        val supported = value is Boolean || value is Long || value is Int || value is String
        return supported && (allowList == null || key in allowList)
    }

    /**
     * Prefixed strings are decoded: a list through the encoder, a double by parsing. The list prefix
     * followed by "!" marks a JSON-encoded list, which Dart decodes, so it stays a string like any other.
     */
    @JvmStatic
    fun transformValue(value: Any?, encoder: ListEncoder): Any? {
        if (value is String) {
            if (value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu") &&
                !value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu!")
            ) {
                return encoder.decode(value.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu".length))
            }
            if (value.startsWith("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu")) {
                return value.substring("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu".length).toDouble()
            }
        }
        return value
    }
}
