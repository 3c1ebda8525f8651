// Stand-in for the dependency-injection provider interface.
package inject

fun interface InstanceSource {
    fun get(): Any?
}
