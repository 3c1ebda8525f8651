package operators;

import functions.Mapper;

import operations.Operation;

import reactive.Source;
import reactive.SourceObserver;

/**
 * Kind 0 flat-maps with operator, whose results must be Sources, and any other kind maps with it.
 * The operator must be a Mapper or subscribing throws ClassCastException.
 */
public final class LiftObservable extends Source {
    public final int kind;
    public final Source source;
    public final Operation operator;

    public LiftObservable(Source source, Operation operator, int kind) {
        this.kind = kind;
        this.source = source;
        this.operator = operator;
    }

    @Override
    public final void subscribeActual(SourceObserver observer) {
        switch (this.kind) {
            case 0:
                FlatMapObserver flatMapObserver = new FlatMapObserver(observer, (Mapper) this.operator);
                this.source.subscribe(flatMapObserver);
                return;
            default:
                TransformObserver mapObserver = new TransformObserver(observer, (Mapper) this.operator, 1);
                this.source.subscribe(mapObserver);
                return;
        }
    }
}
