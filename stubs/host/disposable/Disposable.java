// Stand-in for the Rx-style core's Disposable: a cancellable subscription.
package disposable;

public interface Disposable {
    void dispose();

    boolean isDisposed();
}
