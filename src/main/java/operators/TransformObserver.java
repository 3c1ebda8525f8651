/*
 * One observer class whose kind selects its behaviour, with the shared fields changing meaning to
 * match. For kinds 0 and 1, upstream holds the upstream Disposable and operator holds the
 * function. For kind 2, built by the capacity constructor, upstream is an AtomicInteger state and
 * operator is an InnerObserver array in which the first index to claim wins. dispose and
 * isDisposed switch on kind to read the matching form.
 */
package operators;

import disposable.Disposable;

import exceptions.ErrorChecks;

import functions.Mapper;

import helpers.Disposables;

import java.util.concurrent.atomic.AtomicInteger;

import observable.InnerObserver;

import predicates.Condition;

import reactive.SourceObserver;
import reactive.StreamObserver;
import reactive.ValueObserver;

public final class TransformObserver implements ValueObserver, Disposable, SourceObserver {
    // 0: filters with a Condition, 1: maps with a Mapper, 2: coordinates an array of InnerObserver
    public final int kind;
    public final Object downstream;
    /**
     * For kinds 0 and 1 this is the upstream Disposable. For kind 2 it is an AtomicInteger that
     * stays 0 until claim stores the winning index and becomes -1 once dispose runs.
     */
    public Object upstream;
    public final Object operator;

    public TransformObserver(SourceObserver downstream, Object operator, int kind) {
        this.kind = kind;
        this.downstream = downstream;
        this.operator = operator;
    }

    @Override
    public void onComplete() {
        ((SourceObserver) this.downstream).onComplete();
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        switch (this.kind) {
            case 0:
                if (Disposables.validate((Disposable) this.upstream, disposable)) {
                    this.upstream = disposable;
                    ((SourceObserver) this.downstream).onSubscribe(this);
                    break;
                }
                break;
            default:
                if (Disposables.validate((Disposable) this.upstream, disposable)) {
                    this.upstream = disposable;
                    ((SourceObserver) this.downstream).onSubscribe(this);
                    break;
                }
                break;
        }
    }

    @Override
    public final void dispose() {
        switch (this.kind) {
            case 0:
                // The field is replaced with Disposables.DISPOSED before the old Disposable is
                // disposed, so later isDisposed calls query that marker instead.
                Disposable current = (Disposable) this.upstream;
                this.upstream = Disposables.DISPOSED;
                current.dispose();
                break;
            case 1:
                Disposable currentUpstream = (Disposable) this.upstream;
                this.upstream = Disposables.DISPOSED;
                currentUpstream.dispose();
                break;
            default:
                AtomicInteger atomicInteger = (AtomicInteger) this.upstream;
                int state = atomicInteger.get();
                // The -1 check makes repeated dispose calls do nothing. A stored winner index is
                // overwritten with -1, after which claim no longer returns true for a positive
                // index.
                if (state != -1) {
                    atomicInteger.lazySet(-1);
                    for (InnerObserver inner : (InnerObserver[]) operator) {
                        // getClass throws NullPointerException on a null slot, so every slot must
                        // be filled before this loop runs.
                        inner.getClass();
                        Disposables.dispose(inner);
                    }
                    break;
                }
                break;
        }
    }

    @Override
    public void onSuccess(Object obj) {
        boolean passed;
        switch (this.kind) {
            case 0:
                SourceObserver observer = (SourceObserver) this.downstream;
                try {
                    passed = ((Condition) this.operator).test(obj);
                } catch (Throwable th) {
                    ErrorChecks.rethrowIfFatal(th);
                    observer.onError(th);
                    return;
                }
                // A rejected value ends the stream empty. For example, a predicate that is false
                // for 5 turns onSuccess(5) into onComplete only.
                if (passed) {
                    observer.onSuccess(obj);
                    return;
                } else {
                    observer.onComplete();
                    return;
                }
            default:
                SourceObserver mapObserver = (SourceObserver) this.downstream;
                Object mapped;
                try {
                    mapped = ((Mapper) this.operator).apply(obj);
                } catch (Throwable th) {
                    ErrorChecks.rethrowIfFatal(th);
                    mapObserver.onError(th);
                    break;
                }
                // Reached only when apply returned; whatever it returned, null included, is passed
                // on.
                mapObserver.onSuccess(mapped);
                break;
        }
    }

    @Override
    public final boolean isDisposed() {
        switch (this.kind) {
            case 0:
                return ((Disposable) this.upstream).isDisposed();
            case 1:
                return ((Disposable) this.upstream).isDisposed();
            default:
                // Only -1 counts as disposed; a state holding a winner index is still live.
                return ((AtomicInteger) this.upstream).get() == -1;
        }
    }

    @Override
    public void onError(Throwable th) {
        switch (this.kind) {
            case 0:
                ((SourceObserver) this.downstream).onError(th);
                break;
            default:
                ((SourceObserver) this.downstream).onError(th);
                break;
        }
    }

    /**
     * Starts with state 0 and capacity null slots. dispose and claim call getClass on the slots,
     * so those slots must be filled first.
     */
    public TransformObserver(StreamObserver downstream, int capacity) {
        this.kind = 2;
        this.upstream = new AtomicInteger();
        this.downstream = downstream;
        this.operator = new InnerObserver[capacity];
    }

    /**
     * Marks the inner observer at the given 1-based index as the winner and disposes the others.
     * Returns whether that index holds the win.
     */
    public boolean claim(int index) {
        AtomicInteger atomicInteger = (AtomicInteger) this.upstream;
        int winner = atomicInteger.get();
        if (winner == 0) {
            // Losing the compareAndSet means the state changed after the read; the call then
            // returns false and disposes nothing.
            if (!atomicInteger.compareAndSet(0, index)) {
                return false;
            }
            // For example, with three inners, claim(2) moves the state from 0 to 2, disposes the
            // slots at positions 1 and 3, and returns true. Afterwards claim(2) returns true and
            // claim(1) returns false.
            int position = 0;
            for (InnerObserver inner : (InnerObserver[]) this.operator) {
                int next = position + 1;
                if (next != index) {
                    inner.getClass();
                    Disposables.dispose(inner);
                }
                position = next;
            }
            return true;
        } else return winner == index;
    }
}
