/*
 * A Source that fails each subscriber at once: it passes NoOpDisposable.INSTANCE to onSubscribe,
 * then delivers the stored FailureException through onError.
 */
package operators;

import errors.FailureException;

import helpers.NoOpDisposable;

import reactive.Source;
import reactive.SourceObserver;

public final class ErrorObservable extends Source {
    public final FailureException error;

    public ErrorObservable(FailureException error) {
        this.error = error;
    }

    @Override
    public final void subscribeActual(SourceObserver observer) {
        observer.onSubscribe(NoOpDisposable.INSTANCE);
        observer.onError(this.error);
    }
}
