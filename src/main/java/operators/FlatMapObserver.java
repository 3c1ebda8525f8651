/*
 * Maps the success value of an upstream Source to a new Source and subscribes a Delegate built
 * around this object to it, while upstream completion and errors go straight downstream. The
 * AtomicReference value is what isDisposed checks and what dispose clears through Disposables
 * before disposing upstream.
 */
package operators;

import disposable.Disposable;

import exceptions.ErrorChecks;

import functions.Mapper;

import helpers.Disposables;

import java.util.concurrent.atomic.AtomicReference;

import reactive.Source;
import reactive.SourceObserver;

import util.Delegate;

public final class FlatMapObserver extends AtomicReference implements SourceObserver, Disposable {
    public final SourceObserver downstream;
    public final Mapper mapper;
    public Disposable upstream;

    public FlatMapObserver(SourceObserver downstream, Mapper mapper) {
        this.downstream = downstream;
        this.mapper = mapper;
    }

    @Override
    public final void onComplete() {
        this.downstream.onComplete();
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        if (Disposables.validate(this.upstream, disposable)) {
            this.upstream = disposable;
            this.downstream.onSubscribe(this);
        }
    }

    @Override
    public final void dispose() {
        Disposables.dispose(this);
        this.upstream.dispose();
    }

    @Override
    public final boolean isDisposed() {
        return Disposables.isDisposed((Disposable) get());
    }

    @Override
    public final void onError(Throwable th) {
        this.downstream.onError(th);
    }

    @Override
    public final void onSuccess(Object obj) {
        Source source;
        try {
            // A mapper exception, or a ClassCastException from a result that is not a Source,
            // passes through ErrorChecks.rethrowIfFatal; if that returns, it goes downstream as
            // onError and no inner source is subscribed.
            source = (Source) this.mapper.apply(obj);
        } catch (Exception e) {
            ErrorChecks.rethrowIfFatal(e);
            this.downstream.onError(e);
            return;
        }
        // If dispose ran while mapping, the mapped source is never subscribed.
        if (!isDisposed()) {
            Delegate inner = new Delegate(18, this);
            source.subscribe(inner);
        }
    }
}
