// Stand-in for the Rx-style core's disposable helper: the DISPOSED marker and the slot operations.
package helpers;

import disposable.Disposable;

import java.util.concurrent.atomic.AtomicReference;

public enum Disposables implements Disposable {
    DISPOSED;

    // Only an empty slot accepts a subscription; a second one is disposed and turned away.
    public static boolean validate(Disposable current, Disposable next) {
        if (current != null) {
            next.dispose();
            return false;
        }
        return true;
    }

    // Swaps the marker in first, so the held subscription is disposed exactly once.
    public static void dispose(AtomicReference<Disposable> field) {
        Disposable current = field.getAndSet(DISPOSED);
        if (current != DISPOSED && current != null) {
            current.dispose();
        }
    }

    public static boolean isDisposed(Disposable disposable) {
        return disposable == DISPOSED;
    }

    // A slot that is already disposed disposes the newcomer at once.
    public static void replace(AtomicReference<Disposable> field, Disposable next) {
        while (true) {
            Disposable current = field.get();
            if (current == DISPOSED) {
                next.dispose();
                return;
            }
            if (field.compareAndSet(current, next)) {
                return;
            }
        }
    }

    @Override
    public void dispose() {
        // The marker is disposed by definition.
    }

    @Override
    public boolean isDisposed() {
        return true;
    }
}
