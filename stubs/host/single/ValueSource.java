// Stand-in for the Rx-style core's source of exactly one value.
package single;

import reactive.ValueObserver;

public abstract class ValueSource {
    // Subclasses say what subscribing does; callers always go through subscribe.
    public final void subscribe(ValueObserver observer) {
        subscribeActual(observer);
    }

    protected abstract void subscribeActual(ValueObserver observer);
}
