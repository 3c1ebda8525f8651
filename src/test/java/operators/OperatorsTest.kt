/*
 * Exercises the reactive operators against a recording observer: error sources, a filter over a
 * single value, map and flatMap through LiftObservable chosen by its last argument, the race claim
 * in TransformObserver, the once-only terminal rule of DeferredObserver, and the lock
 * ExecutorHolder builds per kind. The sources here signal inside subscribe, so each event list is
 * complete once subscribe returns.
 */
package operators

import disposable.Disposable
import errors.FailureException
import functions.Mapper
import helpers.NoOpDisposable
import observable.InnerObserver
import org.junit.Assert.*
import org.junit.Test
import predicates.Condition
import reactive.*
import resources.ExecutorHolder
import single.ValueSource

class OperatorsTest {
    class Flag : Disposable {
        var disposed = false
        override fun dispose() { disposed = true }
        override fun isDisposed() = disposed
    }

    /**
     * Implements both observer interfaces so one recorder serves single-value and stream
     * operators; every callback appends to events, with "sub" and "done" as markers, and it keeps
     * the upstream disposable so a test can cancel it.
     */
    class Recorder : SourceObserver, StreamObserver {
        val events = mutableListOf<Any?>()
        lateinit var upstream: Disposable
        override fun onSubscribe(d: Disposable) { upstream = d; events += "sub" }
        override fun onSuccess(value: Any?) { events += value }
        override fun onNext(value: Any?) { events += value }
        override fun onError(e: Throwable) { events += e }
        override fun onComplete() { events += "done" }
    }

    private fun just(v: Any?) = object : Source() {
        override fun subscribeActual(o: SourceObserver) { o.onSubscribe(NoOpDisposable.INSTANCE); o.onSuccess(v) }
    }

    private fun events(source: Source) = Recorder().also { source.subscribe(it) }.events

    private val boom = FailureException("boom")

    @Test
    fun errorFilterAndMap() {
        assertEquals(listOf("sub", boom), events(ErrorObservable(boom)))
        val single = { v: Int -> object : ValueSource() { override fun subscribeActual(o: ValueObserver) { o.onSubscribe(Flag()); o.onSuccess(v) } } }
        val even = Condition { if (it == 0) throw boom else it as Int % 2 == 0 }
        // A value failing the condition completes empty; a throwing condition errors.
        assertEquals(listOf("sub", 4), events(SubscribeObservable(single(4), even)))
        assertEquals(listOf("sub", "done"), events(SubscribeObservable(single(3), even)))
        assertEquals(listOf("sub", boom), events(SubscribeObservable(single(0), even)))
        val tenfold = Mapper { if (it == 0) throw boom else it as Int * 10 }
        // With kind 1 the mapper's result is emitted as the value, 2 becoming 20; a throwing
        // mapper becomes onError with the same exception.
        assertEquals(listOf("sub", 20), events(LiftObservable(just(2), tenfold, 1)))
        assertEquals(listOf("sub", boom), events(LiftObservable(just(0), tenfold, 1)))
    }

    @Test
    fun flatMap() {
        // With kind 0 the mapper returns a source, which is subscribed, and its value, 2 + 1 = 3,
        // is passed on.
        assertEquals(listOf("sub", 3), events(LiftObservable(just(2), Mapper { just(it as Int + 1) }, 0)))
        assertEquals(listOf("sub", boom), events(LiftObservable(just(0), Mapper { throw boom }, 0)))
        // Disposed before the value arrives: the mapped source is never subscribed.
        var pending: SourceObserver? = null
        val later = object : Source() { override fun subscribeActual(o: SourceObserver) { o.onSubscribe(Flag()); pending = o } }
        val never = object : Source() { override fun subscribeActual(o: SourceObserver) = fail() }
        val r = Recorder()
        LiftObservable(later, Mapper { never }, 0).subscribe(r)
        r.upstream.dispose()
        // Delivering the value now must not subscribe never, whose subscribeActual calls fail().
        pending!!.onSuccess(1)
    }

    @Test
    fun raceClaimKeepsOneWinner() {
        val race = TransformObserver(Recorder(), 3)
        val subs = List(3) { Flag() }
        subs.forEachIndexed { i, s -> (race.operator as Array<InnerObserver?>)[i] = InnerObserver().apply { set(s) } }
        // Claim numbers count from 1: claim(2) wins for array slot 1 and disposes slots 0 and 2; a
        // repeat by the winner returns true, any other claimant false.
        assertTrue(race.claim(2))
        assertFalse(race.claim(1))
        assertTrue(race.claim(2))
        assertEquals(listOf(true, false, true), subs.map { it.disposed })
        assertFalse(race.isDisposed)
        race.dispose()
        assertTrue(race.isDisposed && subs[1].disposed)
    }

    @Test
    fun deferredObserverSignalsOnce() {
        val r = Recorder()
        val deferred = DeferredObserver(r, 0)
        just(5).subscribe(deferred)
        deferred.onComplete()
        val lost = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> lost += e }
        // After onComplete the observer is terminated, so this error skips the recorder and
        // reaches the current thread's uncaught exception handler, swapped here to capture it and
        // restored right after.
        deferred.onError(boom)
        thread.uncaughtExceptionHandler = handler
        assertEquals(listOf(boom), lost)
        assertEquals(listOf("sub", 5, "done"), r.events)
    }

    @Test
    fun executorHolderKinds() {
        // Kind 1 uses a bare Object as its lock; kind 0 uses another ExecutorHolder, whose own
        // lock is a bare Object.
        assertEquals(Any::class.java, ExecutorHolder(1).lock.javaClass)
        assertEquals(Any::class.java, (ExecutorHolder(0).lock as ExecutorHolder).lock.javaClass)
    }
}
