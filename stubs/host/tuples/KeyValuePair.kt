// Stand-in for the Kotlin standard library's Pair under the name the code uses (callable from Java).
package tuples

class KeyValuePair(@JvmField val first: String, @JvmField val second: Any?)
