/*
 * Relays the terminal signals of an upstream source to a StreamObserver, keeping its state in the
 * value DeferredResult exposes through get and lazySet. onSubscribe stores the upstream Disposable
 * and hands this object downstream, so a downstream cancel runs dispose, which disposes
 * DeferredResult and then upstream. onComplete and onError check the state and store 2 before
 * signaling, so after one of them has run, later terminal calls no longer reach downstream.
 */
package operators;

import androidx.datastore.preferences.protobuf.CompatHelpers;

import disposable.Disposable;

import helpers.Disposables;

import observers.DeferredResult;

import reactive.SourceObserver;
import reactive.StreamObserver;
import reactive.ValueObserver;

public final class DeferredObserver extends DeferredResult implements SourceObserver, ValueObserver {
    public Disposable upstream;
    public final int kind;

    public DeferredObserver(StreamObserver downstream, int kind) {
        super(downstream);
        this.kind = kind;
    }

    @Override
    public void onComplete() {
        // Any bit of mask 54 being set ends the call. For example, after an earlier onComplete or
        // onError stored 2, 2 & 54 = 2, so a second completion is dropped.
        if ((this.get() & 54) != 0) {
            return;
        }
        // The state is stored before downstream is called, so a terminal signal that re-enters
        // from downstream is already blocked.
        this.lazySet(2);
        this.downstream.onComplete();
    }

    @Override
    public final void onSubscribe(Disposable disposable) {
        switch (this.kind) {
            case 0:
                // Only a disposable that Disposables.validate accepts is kept and announced
                // downstream; otherwise nothing is forwarded.
                if (Disposables.validate(this.upstream, disposable)) {
                    this.upstream = disposable;
                    this.downstream.onSubscribe(this);
                    break;
                }
                break;
            default:
                if (Disposables.validate(this.upstream, disposable)) {
                    this.upstream = disposable;
                    this.downstream.onSubscribe(this);
                    break;
                }
                break;
        }
    }

    @Override
    public final void dispose() {
        switch (this.kind) {
            case 0:
                // upstream is assigned only in onSubscribe, so calling dispose before onSubscribe
                // throws NullPointerException on the next line.
                super.dispose();
                this.upstream.dispose();
                break;
            default:
                super.dispose();
                this.upstream.dispose();
                break;
        }
    }

    @Override
    public final void onError(Throwable th) {
        switch (this.kind) {
            case 0:
                if ((this.get() & 54) != 0) {
                    // An error arriving after the state is set does not reach downstream; it is
                    // handed to CompatHelpers.onUndeliverableError instead.
                    CompatHelpers.onUndeliverableError(th);
                    break;
                } else {
                    // As in onComplete, state 2 is stored before the error goes downstream, so a
                    // second error takes the undeliverable path above.
                    this.lazySet(2);
                    this.downstream.onError(th);
                    break;
                }
            default:
                if ((this.get() & 54) != 0) {
                    CompatHelpers.onUndeliverableError(th);
                    break;
                } else {
                    this.lazySet(2);
                    this.downstream.onError(th);
                    break;
                }
        }
    }
}
