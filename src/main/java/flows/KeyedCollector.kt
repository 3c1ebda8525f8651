package flows

import core.ValueKey
import kotlinx.coroutines.flow.FlowCollector
import preferences.PreferenceMapper

/**
 * Receives whole preference maps and passes on only the value under [key], mapped; an absent key
 * gives null.
 */
class KeyedCollector(
    private val collector: FlowCollector<Any?>,
    private val key: ValueKey,
    private val mapper: PreferenceMapper,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        collector.emit(mapper.map((value as Map<*, *>)[key.name]))
    }
}
