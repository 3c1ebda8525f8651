// Stand-in for the transform function that kotlinx.coroutines' Flow.map applies to each value.
package preferences

fun interface PreferenceMapper {
    fun map(value: Any?): Any?
}
