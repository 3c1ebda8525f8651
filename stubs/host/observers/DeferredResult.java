// Stand-in for the Rx-style core's deferred scalar disposable: one value, then completion.
package observers;

import disposable.Disposable;

import java.util.concurrent.atomic.AtomicInteger;

import reactive.StreamObserver;

/**
 * The state is 0 while live, 2 once terminated and 4 once disposed; mask 54 also covers the
 * fused-mode bits 16 and 32, which nothing here sets.
 */
public abstract class DeferredResult extends AtomicInteger implements Disposable {
    protected final StreamObserver downstream;

    public DeferredResult(StreamObserver downstream) {
        this.downstream = downstream;
    }

    public void onSuccess(Object value) {
        if ((get() & 54) != 0) {
            return;
        }
        lazySet(2);
        downstream.onNext(value);
        // A dispose from inside onNext suppresses the completion.
        if (get() != 4) {
            downstream.onComplete();
        }
    }

    @Override
    public void dispose() {
        set(4);
    }

    @Override
    public boolean isDisposed() {
        return get() == 4;
    }
}
