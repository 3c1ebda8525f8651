// Stand-in for the Rx-style core's completion emitter.
package emitters

fun interface Emitter {
    fun onComplete()
}
