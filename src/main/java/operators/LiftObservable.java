package operators;

import com.signify.hue.flutterreactiveble.ble.h_2;

import functions.Mapper;

import operations.Operation;

import reactive.Source;
import reactive.SourceObserver;

/**
 * Kind 0 treats operator as an h_2 flat-mapping function, and any other kind treats it as a
 * Mapper. The operator must implement the matching type or subscribing throws ClassCastException.
 */
public final class LiftObservable extends Source {
    public final int kind;
    public final Source source;
    public final Operation operator;

    public LiftObservable(Source source, Operation operator, int kind) {
        super();
        this.kind = kind;
        this.source = source;
        this.operator = operator;
    }

    @Override
    public final void subscribeActual(SourceObserver observer) {
        switch (this.kind) {
            case 0:
                FlatMapObserver flatMapObserver = new FlatMapObserver(observer, (h_2) this.operator);
                this.source.subscribe(flatMapObserver);
                return;
            default:
                TransformObserver mapObserver = new TransformObserver(observer, (Mapper) this.operator, 1);
                this.source.subscribe(mapObserver);
                return;
        }
    }
}
