// Stand-in for the Rx-style core's race inner observer; its reference slot holds its subscription.
package observable;

import disposable.Disposable;

import java.util.concurrent.atomic.AtomicReference;

public final class InnerObserver extends AtomicReference<Disposable> {
}
