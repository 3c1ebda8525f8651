package channels

import inject.InstanceSource

/**
 * Builds its instance on first use, so a role that is never exercised costs nothing.
 */
class LazyHolder(initializer: () -> Any?) : InstanceSource {
    val value: Any? by lazy(initializer)

    override fun get(): Any? = value
}
