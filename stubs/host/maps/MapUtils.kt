// Stand-in for the Kotlin standard library's mapOf under the name the code uses (callable from Java).
package maps

import tuples.KeyValuePair

object MapUtils {
    @JvmStatic
    fun mapOf(vararg pairs: KeyValuePair): Map<String, Any?> = pairs.associate { it.first to it.second }

    @JvmStatic
    fun singletonMap(pair: KeyValuePair): Map<String, Any?> = java.util.Collections.singletonMap(pair.first, pair.second)
}
