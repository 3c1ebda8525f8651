/*
 * Turns a ValueSource into a filtering Source. It subscribes a kind-0 TransformObserver, which
 * emits the value when the predicate accepts it and otherwise completes with no value.
 */
package operators;

import predicates.Condition;

import reactive.Source;
import reactive.SourceObserver;

import single.ValueSource;

public final class SubscribeObservable extends Source {
    public final ValueSource source;
    public final Condition predicate;

    public SubscribeObservable(ValueSource source, Condition predicate) {
        this.source = source;
        this.predicate = predicate;
    }

    @Override
    public final void subscribeActual(SourceObserver observer) {
        TransformObserver filterObserver = new TransformObserver(observer, predicate, 0);
        this.source.subscribe(filterObserver);
    }
}
