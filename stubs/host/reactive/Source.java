// Stand-in for the Rx-style core's source of at most one value.
package reactive;

public abstract class Source {
    // Subclasses say what subscribing does; callers always go through subscribe.
    public final void subscribe(SourceObserver observer) {
        subscribeActual(observer);
    }

    protected abstract void subscribeActual(SourceObserver observer);
}
